/*
 * Tracks one protected range of a finally-style try, from a start label to an end label, through
 * the states INIT, OPEN and CLOSED. open and close enforce that order by throwing AssertionError
 * from the wrong state, while setState bypasses the check. A block with a null end stands for the
 * handler code itself.
 */
package com.beldevan.sig;

import com.beldevan.util.Logger;

import org.objectweb.asm.Label;

class TryBlock {
    private final Label start;
    private final Label end;
    private final TryStatement parent;

    enum State {
        INIT, OPEN, CLOSED
    }

    private State state = State.INIT;

    TryBlock(Label start, Label end, TryStatement parent) {
        this.start = start;
        this.end = end;
        this.parent = parent;
    }

    Label getStart() {
        return start;
    }

    Label getEnd() {
        return end;
    }

    public TryStatement getParent() {
        return parent;
    }

    /**
     * The label is used only in the error message.
     */
    void open(Label label) {
        if (state.equals(State.INIT)) {
            Logger.log("Opening try block " + this);
            state = State.OPEN;
        } else {
            throw new AssertionError("Block with start label " + label + " is " + state);
        }
    }

    /**
     * TryStatement creates its handler block with a null end, so this tells it apart from range
     * blocks.
     */
    boolean isHandlerBlock() {
        return end == null;
    }

    void close(Label label) {
        if (state.equals(State.OPEN)) {
            Logger.log("Closing try block " + this);
            state = State.CLOSED;
        } else {
            throw new AssertionError("Block with end label " + label + " is " + state);
        }
    }

    State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    boolean isOpen() {
        return state == State.OPEN;
    }

    @Override
    public String toString() {
        return "TryBlock{" +
                "start=" + start +
                ", end=" + end +
                ", parent=" + parent.getHandler() +
                ", state=" + state +
                '}';
    }
}
