package com.ag44.zapette2;

import java.util.Comparator;

/**
 * Permet de trier les enregistrements dans l'ordre demandé (date, nom, taille) ; par défaut : alphabétique
 */
public class RecComparator implements Comparator<Enregistrement> {

	public static final int GRP_COMP_ALPHA = 1;
	public static final int GRP_COMP_SIZE = 2;
	public static final int GRP_COMP_DATE = 3;
	public static int methodeTri = GRP_COMP_ALPHA;
	/**
	 *
	 * @param methode méthode de tri à appliquer
	 * @see #methodeTri
	 * @see #GRP_COMP_ALPHA
	 * @see #GRP_COMP_SIZE
	 * @see #GRP_COMP_DATE
	 */
	public RecComparator (int methode)
	  {
	    super();
	    methodeTri = methode;
	  }

	public int compare(Enregistrement c1, Enregistrement c2) {
    	
      if (methodeTri == GRP_COMP_DATE){	
        int result = c1.getDateDebut() .compareTo(c2.getDateDebut());
        return result * (GrpComparator.ascending ? -1 : 1);
      }
      else if (methodeTri == GRP_COMP_SIZE){
        if (c1.dataSize == c2.dataSize)
          return 0;
        return (c1.dataSize > c2.dataSize) ? 1 * (GrpComparator.ascending ? -1 : 1) : -1 * (GrpComparator.ascending ? -1 : 1);
      }
      else if (methodeTri == GRP_COMP_ALPHA){
        return c1.title.compareToIgnoreCase(c2.title) * (GrpComparator.ascending ? -1 : 1);
      }
      else
      return 0;
    }

    
   
}
