package com.ag44.zapette2;

/**
 * Holder for one credit entry: product, link, author, license and description.
 */
public class Credit {
    String produit;
    String url;
    String author;
    String license;
    String description;

    public Credit(String _produit, String _url, String _author, String _license, String _description){
        produit=_produit;
        url=_url;
        author=_author;
        license=_license;
        description=_description;

    }
}
