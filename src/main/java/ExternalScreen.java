/**
 * A scene screen that another program draws; MixScene.show only tests for it. Nothing in the
 * program builds one.
 */
public interface ExternalScreen {
}
