package com.ag44.zapette2;

class ExtraMinutesItem {
    public int     nbMinutes;
    public String  lib = "";

    public ExtraMinutesItem(int nbMinutes) {
        this.nbMinutes = nbMinutes;
    }

    /**
     * 0 gives "Def", any other value gives e.g. "15 m".
     */
    public static String getLibFromNb(int nbMinutes) {
        if(nbMinutes == 0)
            return "Def";
        return nbMinutes + " m";
    }

    /**
     * Retourne l'élément de liste sous la forme textuelle
     */
    public String getLib() {
        return getLibFromNb(nbMinutes);
    }

    /**
     * Retourne le nb de minutes qu'a l'objet (0 = défaut)
     * @return int
     */
    public int getnbMinutes() {
        return nbMinutes;
    }
}
