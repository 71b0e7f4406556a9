/*
 * Holds private kotlinx Symbol markers and one shared three-argument function; only that function
 * can be reached from outside, through getNoOpFunction.
 */
package app.state;

import kotlinx.coroutines.internal.Symbol;

import kotlin.jvm.functions.Function3;

public abstract class StateSymbols {
    private static final Symbol stateReg = new Symbol("STATE_REG");


    private static final Symbol stateCancelled = new Symbol("STATE_CANCELLED");
    private static final Symbol noResult = new Symbol("NO_RESULT");
    /**
     * Created once and shared; every call ignores its three arguments and returns null.
     */
    private static final Function3 noOpFunction = new Function3() {
        @Override
        public final Void invoke(Object first, Object second, Object third) {

            return null;
        }
    };
    private static final Symbol stateCompleted = new Symbol("STATE_COMPLETED");

    public static final Function3 getNoOpFunction() {
        return noOpFunction;
    }

    private static final Symbol paramClause0 = new Symbol("PARAM_CLAUSE_0");

}
