/*
 * Turns a parsed page into a photo screen. parseElement and parseAnimation collect the background
 * color, image URL, style, title, caption, optional animation strip and history flag. onParsed
 * checks them, builds the PhotoView and starts loading. The image loader either returns the
 * picture at once or later calls onImageLoaded or onError; these callbacks set pending and tell
 * the model through onSceneReady. show puts the loaded image and any animation sprite on the view,
 * while stop and dispose cancel loading and clear the view.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PhotoScene extends Scene implements ImageCallback {

    private String styleName;
    private String imageUrl, spriteUrl;
    private String title;
    private String message = null;
    private Image loadedImage;
    private int frameCount = 1;
    private PhotoView photoView;
    private Sprite animationSprite;
    private UrlImageLoader imageLoader;
    private boolean animated = false;
    /**
     * Parsed from hex text in parseElement and passed to PhotoView.obtain.
     */
    public int bgColor = 0x00000000;

    public PhotoScene(ResponseHandler handler, String url,
            M2Active m2a) throws ProcessException, IOException {

        super(handler, url, m2a);
    }

    public void parseElement(XmlReader p) throws ProcessException, IOException
    {
    	if (p.getName().equals("bgcolor")) {
            p.next();
            String tmp= p.getText();
            if (null != tmp) {
                // Read as hex, so "FF0000" becomes 0xFF0000; text that is not hex throws
                // NumberFormatException out of parsing.
                bgColor = Integer.parseInt(tmp, 16);
            }
        } else if (p.getName().equals("img")) {
            p.next();
            imageUrl = p.getText();
        } else if (p.getName().equals("style")) {
            p.next();
            styleName = p.getText();
        } else if (p.getName().equals("title")) {
            p.next();
            title = p.getText();
        } else if (p.getName().equals("message")) {
            p.next();
            message = p.getText();
        } else if (p.getName().equals("animation")) {
            parseAnimation(p);
        } else if (p.getName().equals("storeinurlhistory")) {
            p.next();
            // Only the exact text false clears the enabled flag; any other value leaves it as it
            // is.
            if (p.getText().equals("false")) {
                this.enabled = false;
            }
        } else {
            super.parseElement(p);
        }
    }

    private void parseAnimation(XmlReader p) throws ProcessException,
            IOException
    {
        // read until the closing animation tag
        for (int event = p.next(); XmlReader.END_TAG != event || !p.getName().equals("animation"); event = p.next())
        {
            // The loop runs until the END_TAG named animation; start tags inside are read here,
            // and unknown ones go to the superclass parser.
            if (XmlReader.START_TAG == event) {
                if (p.getName().equals("sprite")) {
                    p.next();
                    spriteUrl = p.getText();
                }
                else if (p.getName().equals("frames")) {
                    p.next();
                    String s = p.getText();
                    
                    if (null != s) {
                        try {
                            // A missing or non-numeric count keeps the default of one frame.
                            frameCount = Integer
                                .parseInt(s);
                        } catch (NumberFormatException nfe) {
                            // Default is one
                        }
                    }
                }
                else {
                    super.parseElement(p);
                }
            }
        }
    }

    public void onParsed(FormItem item) throws ProcessException, IOException {

        // A page needs an image, and a timeout greater than zero also needs a timed next URL.
        if (null == imageUrl ||
            (timeoutMs > 0 && null == timedNextUrl))
        {
            throw new ProcessException("Invalid photoscene");
        }

        if (styleName == null) {
            // Without a named style, pages with no commands get the default photo style and pages
            // with commands get the command photo style.
            if (commandList.size() == 0) {
                photoView = PhotoView.obtain(this, bgColor, StyleRegistry.defaultPhotoStyle);
            } else {
                photoView = PhotoView.obtain(this, bgColor, StyleRegistry.commandPhotoStyle);
            }
        } else {
            photoView = PhotoView.obtain(this, bgColor, StyleRegistry.getStyle(styleName));
        }
        screen = photoView;
        imageLoader = new UrlImageLoader();

        try {
            // A non-null result means the image was available at once, so readiness is set here
            // without notifying. A null result leaves readiness to onImageLoaded or onError.
            Image image = imageLoader.loadImage(imageUrl, this);
            if (image != null) {
                loadedImage = image;
                photoView.setImage(image);
                setReady(false);
            }
        } catch (TransferException e) {
        	Log.log("error",
                    "com.service2media.m2active.PhotoScene",            
                    190,
                    "Failed to load image, transfer active");
            throw new ProcessException("Image failed");
        }

        if (title != null) {
            photoView.setTitle(title);
        }
        if (message != null) {
            photoView.setCaption(message);
        }

        // Both flags are reset before the superclass finishes its parsing step.
        initialized = false;
        fired = false;

        super.onParsed(item);
    }

    public void show() {
        photoView.setImage(loadedImage);
        
        if (animationSprite != null) {
            photoView.setSprite(animationSprite);
        }
        
        super.show();
    }
    
    /**
     * Loads the animation strip, if any, then marks the scene pending. With notify true the model
     * is told via onSceneReady.
     */
    private void setReady(boolean notify) {

        // start downloading the animation image

        if (spriteUrl != null) {
            Image syncImage = null;

            try {
                syncImage = imageLoader.loadImage(spriteUrl, this);
            } catch (TransferException e) { 
            }
            catch (IOException io) {
            }
            
            // When the strip is not available at once, pending stays unset here and onImageLoaded
            // for spriteUrl sets it later.
            if (syncImage != null) {

                // Frames are cut from a vertical strip: a 40x200 image with frames 5 gives 40x40
                // frames.
                animationSprite = new Sprite(syncImage, syncImage.getWidth(), syncImage.getHeight() / frameCount);
                animated = true;
                pending = true;

                if (notify) {
                    // The model is notified only on the callback path; onParsed passes false.
                    model.onSceneReady(this, sceneUrl);
                }
            }
        }
        else {
            pending = true;

            if (notify) {
                model.onSceneReady(this, sceneUrl);
            }
        }
    }

    // notification on async image loading
    public void onImageLoaded(Image image, String url) {
        // Callbacks are told apart by URL; the main image leads to setReady(true), which may then
        // start the strip download.
        if (url.equals(this.imageUrl)) {
            loadedImage = image;
            photoView.setImage(image);
            setReady(true);
        } else if (url.equals(this.spriteUrl)) {
            animationSprite = new Sprite(image, image.getWidth(), image.getHeight() / frameCount);
            animated = true;
            pending = true;
            // the strip came after parsing: the parked scene can be shown now
            model.onSceneReady(this, sceneUrl);
        }
    }

    // notification on async image loading
    public void onError(int errCode, String url) {
        // On a load error the scene is still marked pending with a failure text, and the model is
        // notified.
        photoView.setLoadingText("Failed to load image");
        pending = true;
        model.onSceneReady(this, sceneUrl);
    }

    public void releaseResources() {
    }

    public void onResize(int x, int y) {
        startLoading();
    }

    public void stop() {
        // Allow superclass to stop
        super.stop();
        
        if (imageLoader != null) {
            // Cancels any load still running in the loader.
            imageLoader.cancel();
        }
    }

    public void dispose() {

        // null when onParsed rejected the page (MixScene checks its form the same way)
        if (photoView != null) {
            removeCommands(photoView);
            // Drops the view's reference to the image before the scene's own references are
            // cleared.
            photoView.setImage((Image) null);
        }
        photoView = null;

        owner = null;
        imageLoader = null;
        loadedImage = null;

        // Allow superclass to dispose
        super.dispose();
    }


    private void startLoading() {
    }
}
