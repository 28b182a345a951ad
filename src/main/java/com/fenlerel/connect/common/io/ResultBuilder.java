package com.fenlerel.connect.common.io;

import com.fenlerel.connect.common.api.Payments;

import java.util.ArrayList;

/**
 * Builds the answer of a blocked command (see Blockable). The answers carry no payment status,
 * so a blocked payment command never counts as paid.
 */
public interface ResultBuilder {
    Object buildResult();

    /**
     * Answers null, as a command that returns nothing.
     */
    abstract class AbstractResultBuilder implements ResultBuilder {
        @Override
        public Object buildResult() {
            return null;
        }
    }

    class Void extends AbstractResultBuilder {
    }

    class EmptyList extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new ArrayList<>();
        }
    }

    class SavePaymentResult extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.SavePaymentResult();
        }
    }

    class ValidPaymentStatus extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.ValidPaymentStatus();
        }
    }
}
