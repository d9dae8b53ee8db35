package co.pellevik.parse.request;

import co.pellevik.parse.RestMethod;

import java.io.File;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;

/**
 * Creates a request to the endpoint with file data
 * <ul>
 * <li> files </li>
 * </ul>
 */
public class BLPFileRequest extends BLPRequest {
    /**
     * Used as the last URL segment as given, without encoding. A name with characters not allowed
     * in a URI makes execute fail with code 903.
     */
    private String filename;

    /**
     * Default constructor for the BLPFileRequest
     * 
     * @param filename
     *            Name of the file
     */
    public BLPFileRequest(String filename) {
        // File uploads always use POST.
        super(RestMethod.POST);
        this.filename = filename;
    }

    @Override
    protected String createURLPart() {
        return "files/" + filename;
    }

    /**
     * Sets file data as an entity
     * 
     * @param file
     *            A file that you want to add as an entity to request
     * @param contentType
     *            Content type of the file
     * @return BLPRequest object - builder
     */
    public BLPRequest setData(File file, String contentType) {
        // FileEntity reads the file when the request is sent, so the file must still exist when
        // execute runs.
        entity = new FileEntity(file, contentType);

        return this;
    }

    /**
     * Sets file data as a byte array
     * 
     * @param data
     *            A byte array that you want to add as an entity to request
     * @param contentType
     *            Content type of the file
     * @return BLPRequest object - builder
     */
    public BLPRequest setData(byte[] data, String contentType) {
        // This constructor takes no content type, so it is set right after. The cast holds because
        // entity was assigned on the line before.
        entity = new ByteArrayEntity(data);
        ((ByteArrayEntity) entity).setContentType(contentType);

        return this;
    }
}
