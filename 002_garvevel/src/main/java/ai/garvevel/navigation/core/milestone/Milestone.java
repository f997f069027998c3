package ai.garvevel.navigation.core.milestone;

import ai.garvevel.navigation.core.instruction.Instruction;
import ai.garvevel.navigation.core.navigator.NavProgress;

/**
 * A point in the navigation session worth telling the user about. isOccurring is asked with the
 * progress before and after each location fix; when it answers true, the milestone's instruction
 * is built and the milestone is handed to the MilestoneEventListeners. Milestones of the same
 * class with the same identifier are equal.
 */
public abstract class Milestone {

    private final int identifier;

    protected Milestone(Builder builder) {
        this.identifier = builder.identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * The instruction to tell the user, or null; the SDK's milestones give one.
     */
    public Instruction getInstruction() {
        return null;
    }

    /**
     * previous is null for the first fix of a route.
     */
    public abstract boolean isOccurring(NavProgress previous, NavProgress current);

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        return o != null && o.getClass() == getClass() && ((Milestone) o).identifier == identifier;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + identifier;
    }

    public abstract static class Builder {
        private int identifier;

        public Builder setIdentifier(int identifier) {
            this.identifier = identifier;
            return this;
        }

        public abstract Milestone build();
    }
}
