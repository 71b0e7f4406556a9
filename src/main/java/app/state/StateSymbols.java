package app.state;

import app.coroutine.NamedMarker;

import kotlin.jvm.functions.Function3;

/**
 * Shared marker instances, created once when the class loads, so every caller compares against the
 * same objects.
 */
public abstract class StateSymbols {
    private static final NamedMarker stateReg = new NamedMarker("STATE_REG");


    private static final NamedMarker stateCancelled = new NamedMarker("STATE_CANCELLED");
    private static final NamedMarker noResult = new NamedMarker("NO_RESULT");
    /**
     * One shared instance, handed out by getNoOpFunction, that ignores all three arguments and
     * returns null.
     */
    private static final Function3 noOpFunction = new Function3() {
        @Override
        public final Void invoke(Object first, Object second, Object third) {

            return null;
        }
    };
    private static final NamedMarker stateCompleted = new NamedMarker("STATE_COMPLETED");

    public static final Function3 getNoOpFunction() {
        return noOpFunction;
    }

    private static final NamedMarker paramClause0 = new NamedMarker("PARAM_CLAUSE_0");

}
