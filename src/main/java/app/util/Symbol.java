/*
 * Wraps a non-null name string and prints as exactly that string.
 */
package app.util;

import java.util.Objects;

/**
 * Represents a symbol.
 */
public final class Symbol {
    public final String symbol;

    public Symbol(String symbol) {
        // Null is rejected at construction, so toString never returns null.
        this.symbol = Objects.requireNonNull(symbol, "symbol");
    }

    @Override
    public String toString() {
        return symbol;
    }
}
