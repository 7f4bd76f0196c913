package kszj.tools;

/**
 * Background image loader. FileAdapter and XMTPicAdapter only declare a field of
 * this type; the loading itself is done by FilePicLoad/PicLoad with FileCache.
 */
public class AsyncImageLoader {
}
