/*
 * Decrypts a file stored as AES blocks in ECB mode with no cipher padding, and gives random access
 * to the plain bytes. open must run first: it requires a whole number of 16-byte blocks, builds
 * the key from the encoded string, and takes the last decrypted byte as a padding count to derive
 * decryptedLength. read and seek work in plaintext positions, which equal ciphertext offsets
 * because each block decrypts on its own. read decrypts only the blocks that cover a request.
 * position and the file pointer are kept equal, so getPosition can report from the file.
 */
package com.beldaza.reader.core.crypto;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.KeyDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesFileDecryptor {

    private RandomAccessFile file;
    private SecretKeySpec keySpec;
    private Cipher cipher = null;
    private String path;
    private String key;
    private long fileLength;
    private long decryptedLength;
    /**
     * The number of padding bytes at the end of the last block, from 1 to 16.
     */
    private long paddingLength;
    private long position;
    private long blockCount;


    public AesFileDecryptor(String path, String key) {
        this.path = path;
        this.key = key;
    }

    public void open() {
        File f = new File(path);

        try {
            if (!f.exists() || !f.isFile()) {
                throw new RuntimeException("The path \"" + path + "\" does not exist or is not a file");
            }

            fileLength = f.length();
            // ECB without padding needs whole blocks; a 50-byte file is rejected here.
            if (fileLength % 16 != 0) {
                throw new RuntimeException("The file size of \"" + path + "\" is not valid");
            }

            file = new RandomAccessFile(path, "r");
            blockCount = fileLength / 16;

            keySpec = new SecretKeySpec(KeyDecoder.decode(key), "AES");

            cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            decryptedLength = computeDecryptedLength();

            // At least one padding byte must exist, so the plain length is always shorter than the
            // file.
            if (decryptedLength >= fileLength) {
                throw new RuntimeException("The decrypted file size is not valid");
            }

            paddingLength = fileLength - decryptedLength;
        } catch (Exception e) {
            close();
            throw new AppException(e.getMessage());
        }
    }

    public long read(byte[] buffer) {
        long readCount = 0;

        try {
            // Returning 0 signals the end of the plain data, and so does each error path below.
            if (position >= decryptedLength)
                return 0;

            int byteCount = buffer.length;
            long start = position;

            long startBlock = start / 16;
            long startOffset = position % 16;

            long requestedEndPosition = byteCount + position;
            long endPosition = requestedEndPosition >= fileLength ? fileLength : requestedEndPosition;
            long endBlock = endPosition / 16;

            // Worked example with a 48-byte file and padding 5, so decryptedLength is 43. position
            // 0 with a 20-byte buffer gives endPosition 20, endBlock 1 and diff 4, so 32 bytes are
            // decrypted and 20 copied.
            int diff = (int) (endPosition % 16);

            // If the requested stop position is just before a block boundary, the last block
            // to process shall be the one before the boundary.
            if (diff == 0)
                endBlock--;

            long encryptedCount = 16 * (endBlock - startBlock + 1);
            readCount = (int) (endPosition - position);

            // If the requested amount of bytes goes until the end of the file, remove paddings bytes from the amount
            // of bytes to read.
            boolean toEOF = endBlock ==  blockCount - 1;
            // Continuing the example, position 40 with a 16-byte buffer clamps endPosition to 48,
            // and endBlock drops from 3 to 2. rest is 16 and the local paddingLength is 11 real
            // bytes, so readCount 8 is cut by 5 to 3, which ends exactly at 43.
            if (toEOF) {
                int rest = (int) (endPosition - (16 * endBlock));
                int paddingLength = (int) (16 - this.paddingLength);

                if (rest > paddingLength) {
                    readCount -= rest - paddingLength;
                }
            }

            file.seek(16 * startBlock);

            byte[] encryptedBytes = new byte[(int) encryptedCount];
            int read = file.read(encryptedBytes);

            if (read > 0) {
                byte[] decrypted = cipher.doFinal(encryptedBytes, 0, read);
                if (decrypted != null) {
                    // startOffset skips the bytes of the first block that come before position; 8
                    // in the second example.
                    System.arraycopy(decrypted, (int) startOffset, buffer, 0, (int) readCount);
                    position += readCount;
                    // Moving the file pointer keeps it equal to position, which getPosition relies
                    // on.
                    file.seek(position);
                    return readCount;
                } else
                    return 0;
            } else
                return 0;
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (BadPaddingException be) {
            be.printStackTrace();
        } catch (IllegalBlockSizeException be) {
            be.printStackTrace();
        }

        return 0;
    }

    public long seek(long offset) {
        long result = 0;

        try {
            // Offsets are clamped to the range 0 to decryptedLength. The result is 0, or -1 if the
            // file seek fails.
            if (offset < 0)
                this.position = 0;
            else if (offset > decryptedLength)
                this.position = decryptedLength;
            else
                this.position = offset;

            file.seek(position);
        } catch (IOException e) {
            result = -1;
        }

        return result;
    }

    public long getPosition() {
        long result = 0;

        try {
            long pos = file.getFilePointer();
            if (pos < 0)
                result = 0;
            else
                result = pos > decryptedLength ? decryptedLength - 1 : pos;
        } catch (Exception e) { }

        return result;
    }

    public void close() {
        try {
            if (file != null)
                file.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    public long getDecryptedLength() {
        return decryptedLength;
    }

    /**
     * Uses a separate cipher to decrypt only the final block, then resets the pointer to 0 so
     * reading starts from the beginning.
     */
    private long computeDecryptedLength()
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        file.seek(fileLength - 16);

        byte[] buffer = new byte[16];
        file.read(buffer);

        byte[] decrypted = cipher.doFinal(buffer);
        file.seek(0);

        // The last padded block reveals the number of padded bytes
        int paddingByteCount = decrypted[15];
        // For a last decrypted byte of 5, the value returned is fileLength minus 5; any value
        // outside 1 to 16 means the key or file does not match.
        if (paddingByteCount < 1 || paddingByteCount > 16) {
            throw new BadPaddingException("The padding length of \"" + path + "\" is not valid");
        }

        return fileLength - paddingByteCount;
    }
}
