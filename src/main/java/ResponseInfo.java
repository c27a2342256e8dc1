/**
 * The reply named in LogBuffer's uploader's onResult, which nothing calls.
 */
public class ResponseInfo {
}
