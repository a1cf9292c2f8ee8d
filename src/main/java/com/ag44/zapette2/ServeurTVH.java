package com.ag44.zapette2;

import java.util.UUID;

/**
 * One Tvheadend server profile. Database stores the list with Gson under "servers", so these
 * field names are the stored form. The uuid is made once and then kept with the profile.
 */
public class ServeurTVH
{
    private String uuid = UUID.randomUUID().toString();
    private String libelle = "";
    private String ip = "";
    private int portHttp = 9981;
    private int portHtsp = 9982;
    private String login = "";
    private String password = "";
    private boolean current = false;

    public ServeurTVH()
    {
    }

    public String getUuid() { return uuid; }

    public String getLibelle() { return libelle; }
    public void setLibelle(String s) { libelle = s; }

    public String getIP() { return ip; }
    public void setIP(String s) { ip = s; }

    // The HTTP port is written with setPort and read with getPortHttp.
    public int getPortHttp() { return portHttp; }
    public void setPort(int p) { portHttp = p; }

    public int getPortHtsp() { return portHtsp; }
    public void setPortHtsp(int p) { portHtsp = p; }

    public String getLogin() { return login; }
    public void setLogin(String s) { login = s; }

    public String getPassword() { return password; }
    public void setPassword(String s) { password = s; }

    public boolean isCurrent() { return current; }
    public void setCurrent(boolean b) { current = b; }

    /**
     * The list is reloaded from the settings as new objects, so two profiles are the same server
     * when their uuids are.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof ServeurTVH && uuid.equals(((ServeurTVH) o).uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return libelle; }
}
