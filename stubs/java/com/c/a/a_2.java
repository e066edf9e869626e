// Stands in for an unidentified library class (com.c.a.a_2) whose static instance the app's
// Application touches; it holds nothing else.
package com.c.a;

public final class a_2 {

    public static final a_2 a = new a_2();

    private a_2() {
    }
}
