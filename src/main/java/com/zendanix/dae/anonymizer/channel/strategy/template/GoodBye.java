package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

public class GoodBye implements Action {

    /**
     * Any arguments are accepted and ignored.
     */
    GoodBye(String... arguments) {
    }

    /**
     * This method replaces each "Hello" string in value with a "Good Bye" string.
     *
     * @param value value of the field that the action is run against,
     * @param variables not used by this action,
     * @param contextRef not used by this action,
     * @return value with every "Hello" replaced by "Good Bye".
     */
    @Override
    public Object execute(String value, Variables variables, SharedContextReference contextRef) {
        // A null value throws NullPointerException; matching is literal and case-sensitive, so
        // "hello" stays unchanged.
        return value.replace("Hello", "Good Bye");
    }
}
