/*
 * Holds the blocks of one try statement and its state, which Method moves from INIT to OPEN or
 * CLOSED. close makes sure every block ends CLOSED and throws otherwise.
 */
package com.beldevan.sig;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.Label;

/*
    Groups the TryBlocks that share one handler label, plus a block
    (without an end label) for the handler itself.
 */
class TryStatement {
    private final Set<TryBlock> blockSet = new HashSet<>();
    private final Label handler;
    private TryBlock currentBlock;

    enum State {
        INIT, OPEN, FINALLY, CLOSED
    }

    private State state = State.INIT;

    TryStatement(Label handler) {
        this.handler = handler;
        // The handler block starts at the handler label; its null end is what
        // allClosedExceptHandler and isHandlerBlock test.
        this.blockSet.add(new TryBlock(handler, null, this));
    }

    Set<TryBlock> getBlockSet() {
        return blockSet;
    }

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    void setCurrentBlock(TryBlock b) {
        // Leaving the handler block as current closes it, so handler code cannot stay open after
        // another block begins.
        if (currentBlock != null && currentBlock.isHandlerBlock()) {
            currentBlock.close(null);
        }
        currentBlock = b;
    }

    boolean allClosed() {
        return blockSet.stream().allMatch(bs -> bs.getState() == TryBlock.State.CLOSED);
    }

    /**
     * True when every range block is CLOSED and the handler block is not; for example, closed
     * ranges with an INIT handler give true, but a CLOSED handler gives false.
     */
    boolean allClosedExceptHandler() {
        return blockSet.stream().allMatch(
                bs -> bs.getState() == TryBlock.State.CLOSED && bs.getEnd() != null
                        || bs.getEnd() == null && bs.getState() != TryBlock.State.CLOSED);
    }

    /**
     * When the ranges are done and the handler block is untouched, it is opened and closed here so
     * the final check sees every block CLOSED; a handler block that is already OPEN throws.
     */
    public void close() {
        state = State.CLOSED;
        if (allClosedExceptHandler()) {
            // The handler block is found by its start label, which equals the statement's handler.
            Optional<TryBlock> optional = blockSet.stream().filter(b -> handler.equals(b.getStart())).findFirst();
            assert optional.isPresent();
            final TryBlock handlerBlock = optional.get();
            if (handlerBlock.getState() != TryBlock.State.INIT) {
                throw new AssertionError("Closing try with handler in state " + state);
            }
            if (handlerBlock.getState() == TryBlock.State.INIT) {
                handlerBlock.open(handler);
            }
            if (handlerBlock.isOpen()) {
                handlerBlock.close(null);
            }
        }
        if (!blockSet.stream().allMatch(bs -> bs.getState() == TryBlock.State.CLOSED)) {
            throw new AssertionError(this + " has an unclosed block");
        }
    }

    Label getHandler() {
        return handler;
    }

    @Override
    public String toString() {
        return "TryStatement{" +
                "handler=" + handler +
                ", state=" + state +
                '}';
    }
}
