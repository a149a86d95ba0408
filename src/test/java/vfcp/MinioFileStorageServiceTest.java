/*
 * JUnit 4 tests of MinioFileStorageService against the in-memory server from Example, started once
 * before the class and stopped once after it. All tests share the same buckets, so each writes a
 * distinct object name. The stored helper checks that nothing ever landed in the public bucket. It
 * then reads the object back from the private bucket and compares its Content-Type header.
 */
package vfcp;

import static org.junit.Assert.*;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MinioFileStorageServiceTest {

    private static MinioClient client;
    private static MinioFileStorageService service;

    @BeforeClass
    public static void startServer() throws Exception {
        client = Example.startServer();
        service = new MinioFileStorageService(client, Example.PRIVATE_BUCKET, Example.PUBLIC_BUCKET);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Example.server.stop();
    }

    private static byte[] stored(String name, String contentType) throws Exception {
        assertFalse(client.listObjects(ListObjectsArgs.builder().bucket(Example.PUBLIC_BUCKET).build()).iterator().hasNext());
        // The try block closes the response, releasing its connection once the bytes have been
        // read.
        try (GetObjectResponse response = client.getObject(GetObjectArgs.builder().bucket(Example.PRIVATE_BUCKET).object(name).build())) {
            assertEquals(contentType, response.headers().get("Content-Type"));
            return response.readAllBytes();
        }
    }

    @Test
    public void uploadsBytes() throws Exception {
        service.uploadFileToMinio(new byte[] {1, 2}, "a.txt", "text/plain");
        assertArrayEquals(new byte[] {1, 2}, stored("a.txt", "text/plain"));
    }

    @Test
    public void savesPdfAndClosesDocument() throws Exception {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        service.savePdfFileInMinIo("a.pdf", document);
        // Saving a PDF closes the caller's document, so the page count is checked on a fresh load
        // of the stored bytes.
        assertTrue(document.getDocument().isClosed());
        assertEquals(1, Loader.loadPDF(stored("a.pdf", "application/pdf")).getNumberOfPages());
    }

    @Test
    public void savesExcel() throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byteStream.write(3);
        service.saveExcelFileInMinIo("a.xls", byteStream);
        assertArrayEquals(new byte[] {3}, stored("a.xls", "application/vnd.ms-excel"));
    }

    @Test
    public void failuresReachCaller() {
        // Null inputs are not caught: a null byte array surfaces as some RuntimeException, and a
        // null stream as a NullPointerException.
        assertThrows(RuntimeException.class, () -> service.uploadFileToMinio(null, "b.txt", "text/plain"));
        assertThrows(NullPointerException.class, () -> service.saveExcelFileInMinIo("b.xls", null));
    }

    @Test
    public void saveFailuresAreSwallowed() {
        PDDocument document = new PDDocument();
        // Bucket "none" was never created, so every upload fails. Both save methods still return
        // normally, and the PDF document is left open.
        MinioFileStorageService missing = new MinioFileStorageService(client, "none", "none");
        missing.savePdfFileInMinIo("b.pdf", document);
        assertFalse(document.getDocument().isClosed());
        missing.saveExcelFileInMinIo("b.xls", new ByteArrayOutputStream());
    }
}
