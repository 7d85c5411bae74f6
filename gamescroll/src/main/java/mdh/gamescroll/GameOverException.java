/*
 * An unchecked exception that carries only a message.
 */
package mdh.gamescroll;

public class GameOverException extends RuntimeException {
	private static final long serialVersionUID = 2020966788889205806L;

	public GameOverException(String msg) {
		super(msg);
	}
}
