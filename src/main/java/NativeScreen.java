/**
 * A scene screen the phone itself draws; MixScene.show only tests for it. Nothing in the program
 * builds one.
 */
public interface NativeScreen {
}
