/*
 * Holds the title, channel uuid, date and times of one recording request.
 */
package com.ag44.zapette2;

public class Addrec
{
    public String title = "";
    public String channeluuid = "";
    public String date = "";
    public String starttime = "";
    public String stoptime = "";
}
