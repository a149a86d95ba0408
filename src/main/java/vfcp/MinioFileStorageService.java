/*
 * Stores generated files as objects in a MinIO bucket. Raw byte arrays, PDF documents and Excel
 * byte streams all go to the private bucket. PDFs are written to memory and then passed through
 * uploadFileToMinio, while Excel bytes are put directly with their own client call.
 * uploadFileToMinio rethrows failures as unchecked exceptions, but the PDF and Excel methods only
 * log theirs, so callers of those two get no failure signal.
 */
package vfcp;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MinioFileStorageService {

    private static final Logger LOG = LoggerFactory.getLogger(MinioFileStorageService.class);

    private final MinioClient minioClient;
    /**
     * Both bucket names are fixed at construction; the public one is read only by getBucket.
     */
    private final String private_bucket;
    private final String public_bucket;

    public MinioFileStorageService(
                                   MinioClient minioClient,
                                   String private_bucket,
                                   String public_bucket) {
        this.minioClient = minioClient;
        this.private_bucket = private_bucket;
        this.public_bucket = public_bucket;
    }


    /**
     * The upload always targets the private bucket. Any failure, including one from the client or
     * from building the arguments, is logged and rethrown as an unchecked exception with the
     * original kept as its cause.
     */
    public void uploadFileToMinio(final byte[] data, final String fileName, final String contentType) {
        try {
            try (InputStream inputStream = new ByteArrayInputStream(data)) {

                minioClient.putObject(PutObjectArgs.builder()
                        .bucket(private_bucket)
                        .object(fileName)
                        .stream(inputStream, data.length, -1)
                        .contentType(contentType)
                        .build()
                );
            }
        } catch (Exception ex) {
            LOG.error("Failed to upload '{}' to MinIO bucket '{}'", fileName, private_bucket, ex);
            throw new RuntimeException("Unable to upload file to object storage", ex);
        }
    }

    /**
     * The whole document is serialized into memory before upload. Exceptions from saving or
     * uploading, including the unchecked one from uploadFileToMinio, reach the broad catch and are
     * only logged.
     */
    public void savePdfFileInMinIo( String fileName, PDDocument document) {
        try (ByteArrayOutputStream outFile = new ByteArrayOutputStream()) {
            document.save(outFile);
            uploadFileToMinio(outFile.toByteArray(), fileName, "application/pdf");
            // This line runs only when save and upload both succeed; on any exception, control
            // jumps to the catch and this close is skipped.
            document.close();

        } catch (Exception e) {
            LOG.error("error while saving PDF to MinIO: {}", e.getMessage(), e);
        }
    }

    /**
     * Only the listed checked exceptions are caught and logged, so a runtime exception from the
     * client or the stream still propagates to the caller.
     */
    public void saveExcelFileInMinIo(String fileName, ByteArrayOutputStream byteStream) {
        try {

            byte[] fileBytes = byteStream.toByteArray();

            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(private_bucket)
                            .object(fileName)
                            .stream(new ByteArrayInputStream(fileBytes), fileBytes.length, -1)
                            .contentType("application/vnd.ms-excel")
                            .build()
            );
        } catch (IOException | ErrorResponseException | InsufficientDataException | InternalException | InvalidKeyException | InvalidResponseException | NoSuchAlgorithmException | ServerException | XmlParserException e) {
            LOG.error("Failed to save Excel file in MinIO: {}", e.getMessage(), e);
        }
    }

    /**
     * For example, storageId 1 gives public_bucket, while 0, 2 or any negative id gives
     * private_bucket.
     */
    private String getBucket(int storageId) {
        if (storageId == 1) return public_bucket;
        else return private_bucket;
    }

}
