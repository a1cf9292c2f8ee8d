/*
 * Kodi settings screen. It only overrides the title and the contents of the screen. The inherited
 * onCreate sets that title and adds the Ecran fragment, which calls this class's remplir on its
 * activity. Each entry comes from texte, an EditTextPreference whose summary follows its text
 * after each edit.
 */
package com.ag44.zapette2;

import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.InputType;

/**
 * Kodi settings screen, built like ReglageGeneralActivity's. Every value is stored as a String,
 * the type Database reads them with.
 */
public class ReglageKodiActivity extends ReglageGeneralActivity
{
    @Override
    protected int getTitre()
    {
        return R.string.pref_header_kodi;
    }

    @Override
    protected void remplir(PreferenceScreen ecran)
    {
        // Both ports use the number keyboard, but their values are still saved as text.
        int nombre = InputType.TYPE_CLASS_NUMBER;
        ecran.addPreference(texte("key_pref_title_kodi_host", R.string.pref_lbl_kodi_host, null, InputType.TYPE_CLASS_TEXT, true));
        ecran.addPreference(texte("key_pref_title_kodi_port", R.string.pref_lbl_kodi_port, null, nombre, true));
        // Only the event port has a default value ("9090"); the other entries pass null.
        ecran.addPreference(texte("key_pref_title_kodi_port_event", R.string.pref_lbl_kodi_port_event, "9090", nombre, true));
        ecran.addPreference(texte("key_pref_title_kodi_login", R.string.pref_lbl_kodi_login, null, InputType.TYPE_CLASS_TEXT, true));
        // The password is kept out of the summary (visible is false), and its input type masks
        // what is typed.
        ecran.addPreference(texte("key_pref_title_kodi_password", R.string.pref_lbl_kodi_password, null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false));
    }

    /**
     * A text preference whose summary shows its value, unless visible is false (password).
     */
    EditTextPreference texte(String cle, int titre, String defaut, int type, final boolean visible)
    {
        EditTextPreference p = new EditTextPreference(this)
        {
            @Override
            public CharSequence getSummary()
            {
                // visible is captured when the preference is built, so a password preference
                // always returns a null summary.
                return visible ? getText() : null;
            }

            @Override
            public void setText(String text)
            {
                super.setText(text);
                // notifyChanged makes the list redraw, so getSummary is read again and shows the
                // new text once the dialog closes.
                notifyChanged();
            }
        };
        p.setKey(cle);
        p.setTitle(titre);
        p.setDialogTitle(titre);
        p.setDefaultValue(defaut);
        // The type goes on the dialog's EditText, which decides the keyboard shown.
        p.getEditText().setInputType(type);
        return p;
    }
}
