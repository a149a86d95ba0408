/*
 * Starts an in-memory S3-compatible server holding two empty buckets and returns a MinIO client
 * bound to it. main then passes each command-line path to MinioFileStorageService, choosing the
 * method by file extension. Afterwards it prints every object in the private bucket with its size
 * and content type. The server lives in a static field that the test class also starts and stops
 * through this code, so startServer must run before any stop call.
 */
package vfcp;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.messages.Item;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/** Stores the files named on the command line; S3Proxy, in memory, stands in for MinIO. */
public class Example {

    static final String PRIVATE_BUCKET = "private";
    static final String PUBLIC_BUCKET = "public";

    /**
     * Assigned only by startServer; whoever calls that method is responsible for stopping it.
     */
    static S3Proxy server;

    static MinioClient startServer() throws Exception {
        BlobStore blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, PRIVATE_BUCKET);
        blobStore.createContainerInLocation(null, PUBLIC_BUCKET);
        // Port 0 lets the operating system pick a free port, so the client below is built only
        // after start, when getPort reports the real one. The access and secret pair must match
        // the client credentials or requests are rejected.
        server = S3Proxy.builder()
                .endpoint(URI.create("http://127.0.0.1:0"))
                .blobStore(blobStore)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
                .build();
        server.start();
        return MinioClient.builder()
                .endpoint("http://127.0.0.1:" + server.getPort())
                .credentials("access", "secret")
                .build();
    }

    public static void main(String[] args) throws Exception {
        try (MinioClient client = startServer()) {
            MinioFileStorageService service = new MinioFileStorageService(client, PRIVATE_BUCKET, PUBLIC_BUCKET);
            for (String arg : args) {
                Path path = Path.of(arg);
                String name = path.getFileName().toString();
                // The extension checks are case-sensitive, so a file named X.PDF falls through to
                // the generic upload.
                if (name.endsWith(".pdf")) {
                    service.savePdfFileInMinIo(name, Loader.loadPDF(path.toFile()));
                } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    Files.copy(path, byteStream);
                    service.saveExcelFileInMinIo(name, byteStream);
                } else {
                    // probeContentType can return null for an unrecognised type, hence the
                    // octet-stream fallback below.
                    String contentType = Files.probeContentType(path);
                    service.uploadFileToMinio(Files.readAllBytes(path), name,
                            contentType != null ? contentType : "application/octet-stream");
                }
            }
            for (Result<Item> result : client.listObjects(ListObjectsArgs.builder().bucket(PRIVATE_BUCKET).build())) {
                String name = result.get().objectName();
                StatObjectResponse stat = client.statObject(StatObjectArgs.builder().bucket(PRIVATE_BUCKET).object(name).build());
                System.out.println(name + " " + stat.size() + " bytes " + stat.contentType());
            }
        } finally {
            server.stop();
        }
    }
}
