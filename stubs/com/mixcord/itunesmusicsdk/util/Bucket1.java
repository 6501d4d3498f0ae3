// Replacement for the iTunes music SDK's Bucket1: two values carried together through a download.
package com.mixcord.itunesmusicsdk.util;

public class Bucket1 {
    public Object object1;
    public Object object2;

    public Bucket1(Object object1, Object object2) {
        this.object1 = object1;
        this.object2 = object2;
    }
}
