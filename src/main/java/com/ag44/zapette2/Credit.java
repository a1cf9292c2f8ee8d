/*
 * Plain record of one credited product: its name, link, author, license and description, all set
 * once through the constructor.
 */
package com.ag44.zapette2;

public class Credit {
    String produit;
    String url;
    String author;
    String license;
    String description;

    public Credit(String produit, String url, String author, String license, String description){
        this.produit=produit;
        this.url=url;
        this.author=author;
        this.license=license;
        this.description=description;

    }
}
