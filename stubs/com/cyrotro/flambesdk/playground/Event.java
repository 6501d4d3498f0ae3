// Stand-in for the maker's SDK control event of a Playground upload: pause, resume or cancel.
package com.cyrotro.flambesdk.playground;

public enum Event {
    PAUSE, RESUME, CANCEL;

    public static Event pause() {
        return PAUSE;
    }

    public static Event resume() {
        return RESUME;
    }

    public static Event cancel() {
        return CANCEL;
    }
}
