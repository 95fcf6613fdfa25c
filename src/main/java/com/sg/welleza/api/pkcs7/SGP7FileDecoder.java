/*
 * Decrypts a file produced by SGP7FileEncoder. The input starts with a fixed reserved block that
 * holds a 4-byte length and then that many bytes of PKCS#7 data, and the ciphertext follows the
 * block. decode reads the length and the PKCS#7 bytes and hands them to the DataParser. It then
 * jumps past the reserved block and streams the ciphertext through parser.update and
 * parser.doFinal into the output file. readFully and decode share the readBuffer inherited from
 * FileCommon, so readFully leaves it cleared for the loop that follows.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 파일과 PKCS#7 데이터를 받아 조합한 뒤, <br>
 * 전자봉투를 복호화 한다.
 * 
 */
public class SGP7FileDecoder extends FileCommon {
    /**
     * Supplied already initialized, as main does with init. decode gives it the PKCS#7 bytes
     * first, then feeds it ciphertext through update and finishes with doFinal.
     */
    private DataParser parser;
    /**
     * 
     * Initializes a newly created {@code SGP7FileDecoder} object with
     * the given parser.
     * 
     * @param parser
     *            parser used to decrypt the file contents
     */
    public SGP7FileDecoder(DataParser parser) {
        this.parser = parser;
    }
    
    // 채널에서 (len - off) 바이트를 모두 읽을 때까지 반복해서 읽는다.
    private int readFully(FileChannel channel, byte[] buff, int off, int len) throws IOException {
        // With off 0, remains is the whole length. Each pass caps the buffer limit at remains, so
        // with a capacity of 256 and 300 bytes wanted, the passes read 256 and then 44.
        int remains = len - off;
        int readCount = -1;
        int position = 0;

        while (remains > 0) {
            readBuffer.clear();
            if (readBuffer.capacity() > remains) {
                readBuffer.limit(remains);
            }

            readCount = channel.read(readBuffer);
            // A short read aborts, and so does -1 at end of file. decode catches the exception and
            // returns -1.
            if (readCount < readBuffer.limit()) {
                System.out.println("readCount = " + readCount);
                System.out.println("readBuffer.limit() = " + readBuffer.limit());
                throw new IOException("Fail to read the full buffer!");
            }

            remains -= readCount;
            // position is both the next index in buff and the total that is returned.
            position += readValue(readBuffer, buff, position, readCount);
        }

        // Clearing here leaves the shared buffer empty even when len is 0 and the loop never ran,
        // so the ciphertext loop in decode starts from position 0.
        readBuffer.clear();
        return position;
    }
    
    /**
     * PKCS#7 데이터와 전자봉투를 조합하여 복호화 한다.<br>
     * 입력 파일의 앞부분에서 PKCS#7 데이터를 읽은 뒤, <br>
     * 나머지 암호문을 복호화하여 결과 파일로 출력한다.
     * 
     * @param inputFile
     *            PKCS#7 데이터와 암호화된 전자봉투가 포함된 입력 파일
     * @param outputFile
     *            결과 파일
     * @return 결과 파일의 크기. 에러가 있는 경우에는 -1이 리턴된다.
     */
    public long decode(final String inputFile, final String outputFile) throws IOException, SGException {
    	// The raw PrivilegedAction returns Object, hence the cast. run always returns a Long, so
    	// result is never null, and any exception inside run is printed and turned into -1 instead
    	// of reaching the caller.
    	Long result = (Long)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            
                RandomAccessFile writeFile = null;
                FileChannel writeChannel = null;
                RandomAccessFile readFile = null;
                FileChannel readChannel = null;
                
                try {
                    // "rw" does not truncate: the old content is cut so that no older, longer tail
                    // remains.
                    writeFile = new RandomAccessFile(outputFile, "rw");
                    writeFile.setLength(0);
                    writeChannel = writeFile.getChannel();
                    // 메시지파일
                    readFile = new RandomAccessFile(inputFile, "r");
                    readChannel = readFile.getChannel();

                    // pkcs#7의 바이트 배열의 사이즈를 알아내기위해 4byte를 읽는다
                    readBuffer.limit(4);
                    // An empty or truncated input, shorter than the 4-byte length field, fails
                    // here.
                    if (readChannel.read(readBuffer) < readBuffer.limit()) {
                        throw new IOException("Failed to read the size field!");
                    }
                    
                    // 읽은 4byte를 int형 pkcs#7 size로 변환한다.
                    byte[] pkcs7Size = new byte[4];
                    readValue(readBuffer, pkcs7Size);
                    
                    // pkcs#7를 읽는다.
                    int detachedSize = ByteUtils.bytesToInt(pkcs7Size);
                    // Rejects a negative or oversized length before allocating. For a 1000-byte
                    // file the position is 4 after the length field, so any size above 996 fails.
                    if (detachedSize < 0 || detachedSize > readChannel.size() - readChannel.position()) {
                        throw new IOException("Invalid size field: " + detachedSize);
                    }
                    byte[] detachedData = new byte[detachedSize];
                    readFully(readChannel, detachedData, 0, detachedData.length);
                    System.out.println("pkcs7Data.length = " + detachedData.length);
                    // Must come before update. The ciphertext section carries no PKCS#7 structure,
                    // because the encoder writes that structure only into the header block.
                    parser.setDetachedData(detachedData);
                    
                    // 앞부분의 예약 영역을 건너뛰고 암호문의 시작 위치로 이동한다.
                    long newOffset = empty.length;
                    // Absolute seek to the end of the reserved block, not to 4 + detachedSize. The
                    // encoder writes its ciphertext right after a block of empty.length bytes, so
                    // any gap between the PKCS#7 bytes and that offset is skipped.
                    readChannel.position(newOffset);
                    
                    // 복호화한다.
                    byte[] input = new byte[10000];

                    int readSize = 0, writeSize = 0;
                    int read = 0;
                    // read returns -1 at end of file. Only the read bytes copied into input are
                    // passed to the parser, not the whole 10000-byte array.
                    while ((read = readChannel.read(readBuffer)) > 0) {
                        
                        // FileChannel: ByteBuffer ---> Java: byte array
                        readValue(readBuffer, input, 0, read);
                        
                        // byte array 단계에서 복호화 한다.
                        byte[] decrypted = parser.update(input, 0, read);
                        // Counts output bytes only for the log lines below.
                        writeSize += decrypted.length;
                        
                        // FileChannel: byte array ---> ByteBuffer
                        copyValue(decrypted, writeBuffer);
                        writeChannel.write(writeBuffer);
                        
                        readSize += read;
                        
                        // Both shared buffers are reset so the next read and the next copy start
                        // at position 0.
                        readBuffer.clear();
                        writeBuffer.clear();
                    }
                    System.out.println("readSize = " + readSize);

                    // Flushes whatever the parser still holds after the last update. An empty
                    // ciphertext section comes straight here.
                    byte[] decrypted = parser.doFinal();
                    
                    // 마지막 블록을 복호화한 Bytes를 추가한다.
                    copyValue(decrypted, writeBuffer);
                    writeChannel.write(writeBuffer);
                    
                    writeSize += decrypted.length;
                    System.out.println("writeSize = " + writeSize);
                    System.out.println("decrypted.length = " + writeFile.length());
                    
                    // The output was truncated to zero at the start, so the channel size equals
                    // the bytes written in this call.
                    return new Long(writeChannel.size());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (writeChannel != null) {
                        try {
                            writeChannel.close();
                        }
                        catch (IOException e) {
                        }
                    }

                    if (readChannel != null) {
                        try {
                            readChannel.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
                
                // Reached only after an exception. By then the output file may already be
                // truncated or partly written.
                return new Long(-1L);
            }
        });
        
        // Auto-unboxed; -1 is the only failure signal the caller gets.
        return result;
    }
    
    /**
     * Manual run. It builds a certificate set with sign and km certificates and keys and deletes
     * any previous output. It then initializes the parser with the km certificate and key and
     * decodes p7.out into BerReader.exe.
     */
    public static void main(String[] args) throws Exception {

        SGAPI.init();
        
        SGCertificateSet cp = new SGCertificateSet();
        cp.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));
        cp.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/signPri.key"), "<KEY_PASSWORD>"));
        cp.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
        cp.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/kmPri.key"), "<KEY_PASSWORD>"));

        File fd = new File("BerReader.exe");
        fd.delete();

        SGSignedAndEnvelopedData parser = new SGSignedAndEnvelopedData();
        parser.init(1, cp.getKmCertificate(), cp.getKmPrivateKey());
        SGP7FileDecoder decoder = new SGP7FileDecoder(parser);
        long fileSize = decoder.decode("p7.out", "BerReader.exe");
        System.out.println("Decoded fileSize = " + fileSize);
    }
}
