package foodie.mock.foodie4mock.models;

import java.util.List;

public class InstructionPart {
    public String title;
    /* Part ordering number */
    public int order;

    /* A list of instructions within a given part */
    public List<Instruction> instructions;

    public class Instruction {
        public String content;
        /* Instruction ordering number */
        public int step;
    }
}
