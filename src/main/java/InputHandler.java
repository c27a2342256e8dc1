/**
 * Input component that can be shown, hidden and focused and that receives
 * key and pointer events.
 */
public interface InputHandler {

	void hide();

	void show();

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
     * Called on pointer drag event, i.e. when the touch screen has been dragged
     * after being pressed
     * 
     * @param x
     *            the x position of the pen drag
     * @param y
     *            the y position of the pen drag
     */
	boolean onPointerDragged(int x, int y);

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
