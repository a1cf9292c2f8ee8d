/*
 * Plain holder of an id and three strings, set once in the constructor and read by FamilyAdapter.
 */
package com.ag44.zapette2;

public class Family {
    int id;
    String orderid, devsibling, nickname;

    public Family(int id, String orderid, String devsibling, String nickname) {
        this.id = id;
        this.orderid = orderid;
        this.devsibling = devsibling;
        this.nickname = nickname;
    }
}
