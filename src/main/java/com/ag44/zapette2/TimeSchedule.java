package com.ag44.zapette2;

/**
 * A Tvheadend time-based recording rule ("timerec"). It has the shape of Autorec, with a stop
 * time instead of a start window and its DVR config held in configName (a config uuid).
 */
public class TimeSchedule extends Autorec
{
    public String configName = "";
    public String stop = "Any";

    @Override
    public String formatStop()
    {
        return formatHeureAutorec(this.stop);
    }

    // La priorité 6 signifie : valeur par défaut de la configuration DVR
    @Override
    public int calculerPriorite()
    {
        if (this.pri != 6)
            return this.pri;
        DVRConfig cfg = Database.db.getDVRConfigFromId(this.configName);
        return cfg != null ? cfg.pri : this.pri;
    }
}
