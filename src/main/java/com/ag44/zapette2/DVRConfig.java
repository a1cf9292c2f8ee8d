/*
 * Describes one recording configuration profile by name, uuid, caption and priority; every new
 * instance starts with empty strings and priority 0.
 */
package com.ag44.zapette2;

public class DVRConfig {
    public String name;
    public String uuid;
    public String caption;
    public int pri;

    public DVRConfig()
    {
        name="";
        uuid="";
        caption="";
        pri=0;
    }
}
