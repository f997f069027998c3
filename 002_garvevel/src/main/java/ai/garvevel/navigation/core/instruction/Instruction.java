package ai.garvevel.navigation.core.instruction;

import ai.garvevel.navigation.core.navigator.NavProgress;

/**
 * Represents the instructions provided by the Directions API response.
 * Generally, needs to be implemented as a standalone class, or as an inner anonymous class.
 * This is the base class for the formatInstruction method.  Here, your rules to build the instruction
 * will be defined.
 *
 */
public abstract class Instruction {

  /**
   * Use the provided NavProgress to build an instruction.
   * Your choices for what constitutes the instruction, and how it is translated is by extending
   * this class, and overriding this method.
   *
   * @param navProgress Progress class with information of the current route and progress
   * @return The instruction, based on the provided NavProgress
   */
  public abstract String formatInstruction(NavProgress navProgress);
}
