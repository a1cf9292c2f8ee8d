/*
 * Holds an EPG genre name and its numeric code, which default to empty and -1.
 */
package com.ag44.zapette2;

public class EPGGenre {
    public int code=-1;
    public String name="";

    public EPGGenre(String name, int code){
        this.code=code;
        this.name=name;
    }
    public EPGGenre() {
    }
}
