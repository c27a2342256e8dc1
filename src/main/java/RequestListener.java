/**
 * What LogBuffer's uploader is to HttpRequest.upload; the upload calls nothing on it.
 */
public interface RequestListener {
}
