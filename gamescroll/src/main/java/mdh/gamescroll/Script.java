package mdh.gamescroll;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Whatever is written on a page or a command.
 */
public class Script implements Serializable {

    static final long serialVersionUID = 6674158081168795273L;

    private String id_;

    /**
     * Tokens keep their file order; token(i) and listTokens follow it.
     */
    private ArrayList<Token> tokens_ = new ArrayList<Token>(1);

    /**
     * Creates a new empty page.
     */
    public Script(String id) {
        id_ = id;
    }

    /**
     * Adds a token to the end of this page.
     */
    public void addToken(Token tok) {
        tokens_.add(tok);
    }

    /**
     * Gives the number of tokens in this page.
     */
    public int countTokens() {
        return tokens_.size();
    }

    /**
     * Gives the id of this page.
     */
    public String id() {
        return id_;
    }

    /**
     * Lists all tokens on this page.
     */
    public Iterator<Token> listTokens() {
        return tokens_.iterator();
    }

    /**
     * Restores an entire set of tokens.
     */
    public void setTokens(ArrayList<Token> tokens) {
        // Keeps the given list itself, not a copy, so later changes to that list show up in this
        // script.
        tokens_ = tokens;
    }

    /**
     * Gets the contents of the ith token.
     */
    public Token token(int i) {
        return tokens_.get(i);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("Script ").append(id_).append('\n');
        toString2(sb);
        return sb.toString();
    }

    /**
     * Appends one line per token and no header, so each toString writes its own header before
     * calling this.
     */
    public void toString2(StringBuffer sb) {
        int len = tokens_.size();
        for (int i = 0; i < len; ++i) {
            Token tok = tokens_.get(i);
            sb.append(tok).append('\n');
        }
    }
}
