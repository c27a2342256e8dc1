// Marker type of the package-access constructors of ImageLoadListener and
// ImageStreamLoader.
public class ImageCacheArg {
}
