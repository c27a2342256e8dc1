/**
 * Input component that can be enabled, disabled and focused and that receives
 * key events.
 */
public interface InputHandler {

	void enable();

	void disable();

	/**
	 * dir gives the direction the focus moved in, as passed by the caller.
	 */
	void setFocus(boolean focus, int dir);

	/**
	 * Tells whether the component is currently taking input.
	 */
	boolean isActive();

	/**
     * Called on key press event
     * 
     * @param keyCode
     *            the key code of the pressed key
     * @param gameAction
     *            the game action of that key
     **/
	boolean onKeyPressed(int keyCode, final int gameAction);

	/**
     * Called on key release event
     * 
     * @param keyCode
     *            the key code of the released key
     * @param gameAction
     *            the game action of that key
     */
	boolean onKeyReleased(int keyCode, int gameAction);

	/**
     * Called on key repeat event, i.e. when a key is held down
     * 
     * @param keyCode
     *            the key code of the repeated key
     * @param gameAction
     *            the game action of that key
     */
	boolean onKeyRepeated(int keyCode, int gameAction);

	/**
	 * Sets the input mode (such as MultitapInputManager's abc, Abc, ABC, 123).
	 */
	void setMode(int mode);

	/**
	 * Returns the component to its starting state.
	 */
	void reset();
}
