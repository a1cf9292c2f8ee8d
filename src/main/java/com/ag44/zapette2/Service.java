package com.ag44.zapette2;

import java.util.ArrayList;

/**
 * One Tvheadend service (a program of a mux), as listed by api/mpegts/service/grid.
 */
public class Service
{
    public String multiplex = "";
    public String multiplex_uuid = "";
    public String svcname = "";
    public String uuid = "";
    public String network = "";
    // uuids of the channels mapped to this service
    public ArrayList<String> channel = new ArrayList<String>();
}
