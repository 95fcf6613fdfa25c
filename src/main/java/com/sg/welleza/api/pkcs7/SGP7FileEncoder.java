package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;

/**
 * 전자봉투 파일을 받아 PKCS#7 데이터와 함께 출력한다.
 * 
 */
public class SGP7FileEncoder extends FileCommon {
    /**
     * Encrypts the input in chunks, and afterwards supplies the PKCS#7 encoding that goes into the
     * file header.
     */
    private DataGenerator generator;

    /**
     * <code>SGP7FileEncoder</code> 객체를 생성한다.
     * 
     * @param gen 데이터를 암호화할 <code>DataGenerator</code> 객체
     */
    public SGP7FileEncoder(DataGenerator gen) {
        generator = gen;
    }
    
    /**
     * 변환할 파일을 읽어 PKCS#7 데이터와 함께 출력 파일에 쓴다.
     * 
     * @param inputFile 변환할 입력 파일. 읽기 전용으로 열린다. 
     * @param outputFile 변환된 데이터르 최종 출력할 파일
     * @return 최종 출력물의 크기. 에러가 있는 경우에는 0이 리턴된다.
     * @throws PrivilegedActionException
     */
    public long encode(final String inputFile, final String outputFile) throws PrivilegedActionException {

	// Inside doPrivileged, file access is checked against this code's own permissions. Any
	// exception is printed and the result is 0. Nothing is rethrown.
	Long result = (Long)AccessController.doPrivileged(new PrivilegedAction() {
	
		// 임시로 사용할 파일 입출력을 위한 클래스 및 채널 변수 선언
    	RandomAccessFile file = null;
    	FileChannel outFileChannel = null;
    	FileInputStream fis =null;
    	FileChannel inFileChannel = null;
    	
    	public Object run() {
    		try {
    	        // "rw" does not truncate: the old content is cut so that no older, longer tail remains.
    	        file = new RandomAccessFile(outputFile, "rw");
    	        file.setLength(0);
    	        // 결과파일의 쓰기 채널 설정
    	        outFileChannel = file.getChannel();
   	        
    	        fis = new FileInputStream(inputFile);
    	        // 암호화할 입력파일의 읽기 채널 설정
    	        inFileChannel = fis.getChannel();
   	        
    	        // Reserves empty.length bytes at the start. The size and PKCS#7 block are known
    	        // only after doFinal, and they are written back here at the end.
    	        outFileChannel.write(copyValue(empty, writeBuffer));
   	        
    	        // 입출력 임시 변수 정의
    	        int readSize = 0, writeSize = 0;
    	        int read = 0;
    	        // readBuffer's capacity must not exceed this 10000-byte array, since up to a full
    	        // buffer is copied into it.
    	        byte[] input = new byte[10000];
   	        
    	        long start = System.currentTimeMillis();
    	        
    	        // 파일의 끝까지 읽어드리며 암호화시킨 후 출력파일에 쓴다.
    	        while ((read = inFileChannel.read(readBuffer)) > 0) {
    	            
    	            // FileChannel: ByteBuffer ---> Java: byte array
    	            readValue(readBuffer, input, 0, read);
    	            
    	            // byte array 단계에서 암호화 시킨다.
    	            byte[] enc = generator.update(input, 0, read);
   	            
    	            // FileChannel: byte array ---> ByteBuffer
    	            outFileChannel.write(copyValue(enc, writeBuffer));
   	            
    	            writeSize += enc.length;
    	            readSize  += read;
   	            
    	            // Cleared so the next read fills the buffer from the start.
    	            readBuffer.clear();
    	        }
   	        
    	        // 마지막 블록을 추출해서 쓴다.
    	        byte[] enc = generator.doFinal();
    	        outFileChannel.write(copyValue(enc, writeBuffer));
   	        
    	        writeSize += enc.length;
   	        System.out.println("time: " + (System.currentTimeMillis() - start) + " ms");
   	        System.out.println("readSize = " + readSize);
   	        System.out.println("writeSize = " + writeSize);

   	        byte[] pkcs7Data = generator.getEncoded();
   	        byte[] pkcs7Size = new byte[4];
   	        System.out.println("pkcs7Data.length = " + pkcs7Data.length);
   	        // Four bytes that the decoder reads back with ByteUtils.bytesToInt.
   	        ByteUtils.intToBytes(pkcs7Data.length, pkcs7Size);
   	        // Rewinds into the reserved area. The header must satisfy 4 + pkcs7Data.length <=
   	        // empty.length. Anything longer runs into the ciphertext, which the decoder expects at
   	        // empty.length.
   	        outFileChannel.position(0);
   	        outFileChannel.write(copyValue(pkcs7Size, writeBuffer));
   	        outFileChannel.write(copyValue(pkcs7Data, writeBuffer));
   	        // Includes the reserved header area as well as the ciphertext.
   	        return new Long(outFileChannel.size());
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
       		finally {
            	if (inFileChannel != null) {
            		try {
            			inFileChannel.close();
            		} catch (IOException e) {
            		}
            	}
            	if (outFileChannel != null) {
            		try {
            			outFileChannel.close();
            		} catch (IOException e) {
            		}
            	}
            	if (fis != null) {
            		try {
            			fis.close();
            		} catch (IOException e) {
            		}
            	}
            	if (file != null) {
            		try {
            			file.close();
            		} catch (IOException e) {
            		}
            	}
       		}
    		return new Long(0);
    	}
    });
        
        return result.longValue();
    }

    public static void main(String[] args) throws Exception {

        // Demo that encrypts c:\BerReader.exe to p7.out for the key-management certificate, signed
        // with the sign certificate and key.
        SGAPI.init();
        
        SGCertificateSet cp = new SGCertificateSet();
        cp.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));
        cp.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/signPri.key"), "<KEY_PASSWORD>"));
        cp.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
        cp.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/kmPri.key"), "<KEY_PASSWORD>"));
        
        SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator("AES256/CBC/PKCS5", "SHA-256");
        
        gen.init(1);
        gen.addRecipient(cp.getKmCertificate());
        gen.addSignerCertificate(cp);
        
        File fd = new File("p7.out");
        fd.delete();
        
        String path = "c:\\BerReader.exe";
        SGP7FileEncoder encoder = new SGP7FileEncoder(gen);
        long fileSize = encoder.encode(path, "p7.out");
        System.out.println("Encoded fileSize = " + fileSize);
    }
}
