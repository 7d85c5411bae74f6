/*
 * Represents one command inside a page or command script: a command byte that indexes the parallel
 * CMD_NAME and CMD_ATTRS tables, the element's text, its attribute Properties, and a condition
 * split into ifvar, ifop and ifvalue. The constructor copies the condition out of the attributes,
 * and the condition setters change only the fields, so props keep the old values until
 * Scroll.saveScript copies the fields back before writing. IFOP_NAMES turns the operator back into
 * its attribute value.
 */
package mdh.gamescroll;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

import mdh.leastxml.XMLException;

/**
 * There are instances of this class for each token (command) on a page.
 */
public class Token implements Serializable, Cloneable {

    static final long serialVersionUID = -455196131216177408L;

    /**
     * Each value is an index into CMD_NAME and CMD_ATTRS, so the order of these constants and of
     * both arrays must stay aligned.
     */
    public static final byte TEXT = 0;
    public static final byte CHOICE = 1;
    public static final byte GAMEOVER = 2;
    public static final byte SCORE = 3;
    public static final byte SET = 4;
    public static final byte IMAGE = 5;
    public static final byte SOUND = 6;
    public static final byte ADD = 7;
    public static final byte SUB = 8;
    public static final byte MUL = 9;
    public static final byte DIV = 10;
    public static final byte MOD = 11;
    public static final byte INDEXOF = 12;
    public static final byte LEFT = 13;
    public static final byte RIGHT = 14;
    public static final byte RND = 15;
    public static final byte LEN = 16;
    public static final byte CALL = 17;
    public static final byte END = 18;
    public static final byte INPUT = 19;
    public static final byte LOWER = 20;
    public static final byte UPPER = 21;
    public static final byte CLEAR = 22;
    public static final byte MAP = 23;
    public static final byte MAPAT = 24;
    public static final byte COMMENT = 25;
    /**
     * Count of commands and the length of both tables; parseScript treats it as the not-found
     * value of its name search.
     */
    public static final byte NTOKENS = 26;

    public static final String[] CMD_NAME = {
        "text",
        "choice",
        "gameover",
        "score",
        "set",
        "img",
        "sound",
        "add",
        "sub",
        "mul",
        "div",
        "mod",
        "indexof",
        "left",
        "right",
        "rnd",
        "len",
        "call",
        "end",
        "input",
        "lower",
        "upper",
        "clear",
        "map",
        "mapat",
        "comment",
    };

    /**
     * One row of attribute names per command, in byte order; every row but COMMENT's ends with IF.
     */
    public static final String[][] CMD_ATTRS = {
        {"text", "IF"}, // TEXT
        {"href", "text", "IF"}, // CHOICE
        {"IF"}, // GAMEOVER
        {"value", "IF"}, // SCORE
        {"var", "text", "IF"}, // SET
        {"src", "IF"}, // IMAGE
        {"src", "loop", "IF"}, // SOUND
        {"var", "text", "IF"}, // ADD
        {"var", "text", "IF"}, // SUB
        {"var", "text", "IF"}, // MUL
        {"var", "text", "IF"}, // DIV
        {"var", "text", "IF"}, // MOD
        {"var", "text", "IF"}, // INDEXOF
        {"var", "text", "IF"}, // LEFT
        {"var", "text", "IF"}, // RIGHT
        {"var", "n", "text", "IF"}, // RND
        {"var", "text", "IF"}, // LEN
        {"href", "IF"}, // CALL
        {"IF"}, // END
        {"var", "text", "IF"}, // INPUT
        {"var", "IF"}, // LOWER
        {"var", "IF"}, // UPPER
        {"IF"}, // CLEAR
        {"id", "x", "y", "tile", "color", "IF"}, // MAP
        {"id", "x", "y", "IF"}, // MAPAT
        {"text"}, // COMMENT
    };

    public static final int IFOP_EQ = 0;
    public static final int IFOP_NE = IFOP_EQ + 1;
    public static final int IFOP_LT = IFOP_NE + 1;
    public static final int IFOP_LE = IFOP_LT + 1;
    public static final int IFOP_GE = IFOP_LE + 1;
    public static final int IFOP_GT = IFOP_GE + 1;
    public static final int IFOP_RANGE = IFOP_GT + 1;
    /**
     * Count of operators, equal to the length of IFOP_NAMES; the constructor's string chain must
     * list the same names.
     */
    public static final int NIFOPS = IFOP_RANGE + 1;

    public static final String[] IFOP_NAMES = {
        "eq",
        "ne",
        "lt",
        "le",
        "ge",
        "gt",
        "range",
    };

    private byte cmd_;
    /**
     * Holds every attribute of the element, including ifvar, ifop and ifvalue, so these appear
     * both here and in the condition fields.
     */
    private Properties props_;
    private String text_;
    private String ifvar_;
    private String ifvalue_;
    private int ifop_;

    /**
     * props must not be null and is kept by reference, not copied, so later setProp calls change
     * the caller's Properties too.
     */
    public Token(byte cmd, String text, Properties props) throws XMLException {
        cmd_ = cmd;
        text_ = text;
        props_ = props;
        ifvar_ = props.getProperty("ifvar");
        ifvalue_ = props.getProperty("ifvalue");
        String optext = props.getProperty("ifop");
        // A missing ifop means eq; any name outside IFOP_NAMES throws, e.g. ifop="lte".
        if (optext == null || optext.equals("eq")) {
            ifop_ = IFOP_EQ;
        } else if (optext.equals("ne")) {
            ifop_ = IFOP_NE;
        } else if (optext.equals("lt")) {
            ifop_ = IFOP_LT;
        } else if (optext.equals("le")) {
            ifop_ = IFOP_LE;
        } else if (optext.equals("ge")) {
            ifop_ = IFOP_GE;
        } else if (optext.equals("gt")) {
            ifop_ = IFOP_GT;
        } else if (optext.equals("range")) {
            ifop_ = IFOP_RANGE;
        } else {
            throw new XMLException("Unknown ifop: " + this);
        }
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same Properties object and
     * setProp on either changes both.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the command byte.
     */
    public byte cmd() {
        return cmd_;
    }

    public String ifvar() {
        return ifvar_;
    }

    public int ifop() {
        return ifop_;
    }

    public String ifvalue() {
        return ifvalue_;
    }

    /**
     * Convenience method for extracting a property.
     */
    public String prop(String key, String defvalue) {
        return props_.getProperty(key, defvalue);
    }

    public Properties props() {
        return props_;
    }

    /**
     * Gets the text associated with this token.
     */
    public String text() {
        return text_;
    }

    public void setIfvar(String i) {
        ifvar_ = i;
    }

    public void setIfvalue(String i) {
        ifvalue_ = i;
    }

    /**
     * Callers must pass one of the IFOP constants, 0 to NIFOPS - 1, since toString and
     * Scroll.saveScript use the value as an index into IFOP_NAMES.
     */
    public void setIfop(int i) {
        ifop_ = i;
    }

    /**
     * Sets a property, perhaps removing it.
     */
    public void setProp(String key, String value) {
        // A null value removes the key, which is how Scroll.saveScript drops an unset condition or
        // an eq operator.
        if (value == null) {
            props_.remove(key);
        } else {
            props_.setProperty(key, value);
        }
    }

    /**
     * Allows the text to be touched.
     */
    public void setText(String t) {
        text_ = t;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(80);
        sb.append(CMD_NAME[cmd_]);
        // The condition is printed only when ifvar is set, and ifop only when it is not eq.
        if (ifvar_ != null) {
            sb.append(" ifvar='").append(ifvar_).append('\'');
            if (ifop_ != IFOP_EQ) {
                sb.append(" ifop='").append(IFOP_NAMES[ifop_]).append('\'');
            }
            if (ifvalue_ != null) {
                sb.append(" ifvalue='").append(ifvalue_).append('\'');
            }
        }
        // All attributes follow, so ifvar, ifop and ifvalue can appear a second time as stored in
        // props.
        Iterator it = props_.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            sb.append(' ').append(key).append("='")
              .append(props_.getProperty(key)).append('\'');
        }
        // text_ must not be null, since its length is read; empty text is left out.
        if (text_.length() > 0) {
            sb.append(" \"").append(text_).append('"');
        }
        return sb.toString();
    }
}
