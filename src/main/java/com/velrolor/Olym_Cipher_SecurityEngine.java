package com.velrolor;

import android.util.Log;

import com.velrolor.api.SecEngineException;

/**
 * Thin wrapper over SecurityEngine. Each method logs, passes its arguments unchanged to the
 * matching SecurityEngine call, and rethrows SecurityEngineException as SecEngineException with
 * the same status. Callers therefore deal only with the com.velrolor.api exception type.
 */
public class Olym_Cipher_SecurityEngine {

    private static volatile Olym_Cipher_SecurityEngine olymCipherSecurityEngine;
	public static String TAG = "Olym_Cipher_SecurityEngine";
    
	/**
	 * Returns the shared wrapper, creating it on the first call. The class has no instance fields,
	 * so every call works the same whichever instance is used.
	 */
	public static Olym_Cipher_SecurityEngine getInstance() {	
		if(null==olymCipherSecurityEngine){
			synchronized(Olym_Cipher_SecurityEngine.class){
				if(null==olymCipherSecurityEngine){
					olymCipherSecurityEngine = new Olym_Cipher_SecurityEngine(); 
				}
			}
		}
		return olymCipherSecurityEngine;
	}

	/**
	 * 对数据进行签名，签名数据不包含原文。
	 * @param message[in] 需要进行签名的数据。
	 * @param messageLength [in] 待签名数据长度。
	 * @param signature[out] 签名后的数据。
	 * @param signatureLength [in, out] 签名后的数据长度。
	 * @throws SecEngineException
	 */
	public void signData(
			byte[] message, int messageLength, byte[] signature,
			int[] signatureLength
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "signData Method");
	         // signatureLength is a one-element array so the engine can write back the signature
	         // length it produced.
	         SecurityEngine.getInstance().CryptSignData(
	        		 message, messageLength, signature, signatureLength 		
	        	);
	     } catch(SecurityEngineException e){
	    	 // Only the status code is carried over. The caught exception is not attached as a
	    	 // cause, so its stack trace ends here. Every method in this class follows the same
	    	 // pattern.
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	

	/**
	 * 对数据验证签名，签名数据不包含原文。
	 * @param message[in] 原文数据。
	 * @param messageLength [in] message的数据长度。
	 * @param signature [in] 签名数据。
	 * @param signatureLength [in] 签名数据长度。
	 * @param signer [in] 签名者。
	 * @throws SecEngineException
	 */
	public void verifySignData(
			byte[] message, int messageLength, byte[] signature,
			int signatureLength, String signer
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "verifySignData Method");
	         SecurityEngine.getInstance().CryptVerifySignData(
	        		 message, messageLength, signature, signatureLength, signer 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 随机数产生
	 * @param randBuf [in / out] 存储随机数的内存区域。
	 * @param randSize [in] 随机数长度
	 * @throws SecEngineException
	 */
	public void sMRand(
			byte[] randBuf, int randSize
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "sMRand Method");
	         // The engine writes the random bytes into the caller's randBuf. randSize is passed
	         // exactly as given and is not checked against randBuf.length here.
	         SecurityEngine.getInstance().SMRand(
	        		 randBuf, randSize 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 使用数字信封加密数据
     *
	 * @param recpList
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
     * @throws SecEngineException
     */
	public void encryptP7Data(
			String recpList, byte[] inputData, int inputLen, byte[] outputData,
			int[] outputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptP7Data Method");
	         // Unlike the array-returning helpers, this has no sizing step. The caller supplies
	         // the output buffer and the one-element length array.
	         SecurityEngine.getInstance().EncryptP7Data(
	        		 recpList, inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 解密数字信封数据
     *
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
     * @throws SecEngineException
     */
	public void decryptP7Data(
			byte[] inputData, int inputLen, byte[] outputData, int[] outputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "decryptP7Data Method");
	         SecurityEngine.getInstance().DecryptP7Data(
	        		 inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 打包数据
     *
	 * @param recpList
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
     * @throws SecEngineException
     */
	public void cryptExportData(
			String recpList, byte[] inputData, int inputLen, byte[] outputData,
			int[] outputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptExportData Method");
	         // The caller owns outputData and outputLen. The returning overload below shows that a
	         // null outputData makes the engine write only the size needed into outputLen[0].
	         SecurityEngine.getInstance().CryptExportData(
	        		 recpList, inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 打包数据
     *
	 * @param recpList
	 * @param inputData
	 * @param inputLen
	 * @return
     * @throws SecEngineException
     */
	public byte[] cryptExportData(
			String recpList, byte[] inputData, int inputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptExportData Method");
	         // A null input returns null without calling the engine, so no exception is thrown for
	         // it.
	         if (inputData == null) return null;
	         //获取输出数据所需大小
	         inputLen = inputData.length;
	         int[] outputLen = new int[1];
	         // Sizing call: with a null output buffer the engine only fills outputLen[0] with the
	         // number of bytes it needs.
	         SecurityEngine.getInstance().CryptExportData(
	        		 recpList, inputData, inputLen, null, outputLen		
	        	);
	         // The buffer is sized from the first call and filled by the second. It must exist
	         // before the second call, which writes into it.
	         byte[] outputData = new byte[outputLen[0]];
	         SecurityEngine.getInstance().CryptExportData(
	        		 recpList, inputData, inputLen, outputData, outputLen		
	        	);
	         // The array keeps the size from the sizing call. The length written back by the
	         // second call is not used to trim it.
	         return outputData;
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 解包数据
     *
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
     * @throws SecEngineException
     */
	public void cryptImportData(
			byte[] inputData, int inputLen, byte[] outputData, int[] outputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptImportData Method");
	         // A null input returns at once without calling the engine.
	         if (inputData == null) return;
	      //获取输出数据所需大小
	         inputLen = inputData.length;
	         SecurityEngine.getInstance().CryptImportData(
	        		 inputData, inputLen, null, outputLen		
	        	);
	         SecurityEngine.getInstance().CryptImportData(
	        		 inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 解包数据
     *
	 * @param inputData
	 * @param inputLen
	 * @return
     * @throws SecEngineException
     */
	public byte[] cryptImportData(
			byte[] inputData, int inputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptImportData Method");
	         // A null input returns null without calling the engine.
	         if (inputData == null) return null;
	         int[] outputLen = new int[1]; 
	         //获取输出数据所需大小
	         inputLen = inputData.length;
	         // Two-step pattern. The null buffer asks only for the size, and the second call below
	         // fills an array of exactly that size.
	         SecurityEngine.getInstance().CryptImportData(
	        		 inputData, inputLen, null, outputLen		
	        	);
	         byte[] outputData = new byte[outputLen[0]];
	         SecurityEngine.getInstance().CryptImportData(
	        		 inputData, inputLen, outputData, outputLen		
	        	);
	         return outputData;
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对数据加密加签
     *
	 * @param recpList
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
     * @throws SecEngineException
     */
	public void encryptSignData(
			String recpList, byte[] inputData, int inputLen, byte[] outputData,
			int[] outputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptSignData Method");
	         // The caller provides the output buffer and length array. Passing a null outputData
	         // returns only the needed size, as the overload below does.
	         SecurityEngine.getInstance().EncryptSignData(
	        		 recpList, inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对数据加密加签
     *
	 * @param recpList
	 * @param inputData
	 * @param inputLen
	 * @return
     * @throws SecEngineException
     */
	public byte[] encryptSignData(
			String recpList, byte[] inputData, int inputLen 
		) throws SecEngineException {
		 try{
	         // The null check comes before the log call, so a null input returns null and logs
	         // nothing.
	         if (inputData == null) return null;
			 Log.i(TAG, "encryptSignData Method");
	         int[] signatureLength = new int[1];
	         // Sizing call with a null buffer. inputData.length is used both times, so the
	         // inputLen parameter has no effect in this overload.
	         SecurityEngine.getInstance().EncryptSignData(
	        		 recpList, inputData, inputData.length, null, signatureLength		
	        	);
	         //获取签名数据所需大小
	         byte[] signature = new byte[signatureLength[0]];
	         SecurityEngine.getInstance().EncryptSignData(
	        		 recpList, inputData, inputData.length, signature, signatureLength		
	        	);
	         return signature;
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对数据解密验签
     *
	 * @param inputData
	 * @param inputLen
	 * @param outputData
	 * @param outputLen
	 * @return
     * @throws SecEngineException
     */
	public String decryptVerifyData(
			byte[] inputData, int inputLen, byte[] outputData, int[] outputLen
		) throws SecEngineException {
		try{
			Log.i(TAG, "decryptVerifyData Method");
	         // The returned string comes straight from the engine. outputData and outputLen are
	         // the caller's and are filled in place.
	         return SecurityEngine.getInstance().DecryptVerifyData(
	        		 inputData, inputLen, outputData, outputLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对数据解密验签
     *
	 * @param inputData
	 * @param inputLen
	 * @param signerList
	 * @return
     * @throws SecEngineException
     */
	public byte[] decryptVerifyData(
			byte[] inputData, int inputLen, StringBuilder signerList 
		) throws SecEngineException {
		 try{
	         // A null input returns null. signerList is left untouched in that case.
	         if (inputData == null) return null;
			 Log.i(TAG, "decryptVerifyData Method");
	         int[] outputDataLen = new int[1];
	         // Unlike the export and import helpers, this passes the caller's inputLen as given,
	         // so it must not exceed inputData.length.
	         SecurityEngine.getInstance().DecryptVerifyData(
	        		 inputData, inputLen, null, outputDataLen		
	        	);
	         //获取解密签名数据所需大小
	         byte[] outputData = new byte[outputDataLen[0]];
	         // Fills outputData, which was sized by the call above. The returned string from this
	         // call is not kept.
	         SecurityEngine.getInstance().DecryptVerifyData(
	        		 inputData, inputLen, outputData, outputDataLen		
	        	);
	         // The signer text is taken from a further call with the same buffers, so outputData
	         // is passed to the engine again here.
	         String signer = SecurityEngine.getInstance().DecryptVerifyData(
	        		 inputData, inputLen, outputData, outputDataLen		
	        	);
	         // To receive the signer text, callers must pass a non-null builder. A builder created
	         // here stays local to this method.
	         if(signerList == null){
	        	 signerList = new StringBuilder();
	         }
	         // Appends rather than replaces, so text already in the caller's builder is kept in
	         // front of the signer.
	         signerList.append(signer);
	         return outputData;
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对数据进行加密
     *
	 * @param algType
	 * @param keyBuf
	 * @param keyLen
	 * @param outBuf
	 * @param outLen
	 * @param inBuf
	 * @param inLen
     * @throws SecEngineException
     */
	public void cryptEncrypt(
			int algType, byte[] keyBuf, int keyLen, byte[] outBuf,
			int[] outLen, byte[] inBuf, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptEncrypt Method");
	         // algType, key and buffers go to the engine unchanged. Nothing here checks keyLen or
	         // inLen against the array sizes.
	         SecurityEngine.getInstance().CryptEncrypt(
	        		 algType, keyBuf, keyLen, outBuf, outLen, inBuf, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 对数据进行解密
     *
	 * @param algType
	 * @param keyBuf
	 * @param keyLen
	 * @param outBuf
	 * @param outLen
	 * @param inBuf
	 * @param inLen
     * @throws SecEngineException
     */
	public void cryptDecrypt(
			int algType, byte[] keyBuf, int keyLen,
			byte[] outBuf, int[] outLen, byte[] inBuf, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptDecrypt Method");
	         SecurityEngine.getInstance().CryptDecrypt(
	        		 algType, keyBuf, keyLen, outBuf, outLen, inBuf, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 使用数字信封方式对数据进行加密
     *
	 * @param algType 对称算法
	 * @param keyBuf
	 * @param keyLen
	 * @param outBuf
	 * @param outLen
	 * @param inBuf
	 * @param inLen
     * @throws SecEngineException
     */
	public void p7CryptEncrypt(
			int algType, byte[] keyBuf, int keyLen, byte[] outBuf,
			int[] outLen, byte[] inBuf, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "p7CryptEncrypt Method");
	         // Takes an algType, while p7CryptDecrypt does not. The decrypt side passes only key,
	         // buffers and lengths.
	         SecurityEngine.getInstance().P7CryptEncrypt(
	        		 algType, keyBuf, keyLen, outBuf, outLen, inBuf, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 使用数字信封方式对数据进行解密
     *
	 * @param keyBuf
	 * @param keyLen
	 * @param outBuf
	 * @param outLen
	 * @param inBuf
	 * @param inLen
     * @throws SecEngineException
     */
	public void p7CryptDecrypt(
			byte[] keyBuf, int keyLen, byte[] outBuf, int[] outLen,
			byte[] inBuf, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "p7CryptDecrypt Method");
	         // The argument order matches p7CryptEncrypt without algType: key pair, output pair,
	         // then input pair.
	         SecurityEngine.getInstance().P7CryptDecrypt(
	        		 keyBuf, keyLen, outBuf, outLen, inBuf, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 获取加密数据的接收人列表。
     *
	 * @param inputData
	 * @param inputLen
	 * @return
     * @throws SecEngineException
     */
	public String getStringRecpList(
			byte[] inputData, int inputLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "getStringRecpList Method");
	         return SecurityEngine.getInstance().GetStringRecpList(
					 inputData, inputLen
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 基于口令的解密
     *
	 * @param passwd
	 * @param passwdLen
	 * @param salt
	 * @param saltLen
	 * @param iter
	 * @param algType
	 * @param iv
	 * @param ivLen
	 * @param outData
	 * @param outLen
	 * @param inData
	 * @param inLen
     * @throws SecEngineException
     */
	public void cryptPBDecrypt(
			byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter,
			int algType, byte[] iv, int ivLen, byte[] outData, int[] outLen,
			byte[] inData, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptPBDecrypt Method");
	         // In this call the output buffer and length come before the input buffer and length.
	         // cryptPBEncrypt uses the same order.
	         SecurityEngine.getInstance().CryptPBDecrypt(
	        		 passwd, passwdLen, salt, saltLen, iter, algType, iv, ivLen, outData, outLen, inData, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 基于口令的加密
     *
	 * @param passwd
	 * @param passwdLen
	 * @param salt
	 * @param saltLen
	 * @param iter
	 * @param algType
	 * @param iv
	 * @param ivLen
	 * @param outData
	 * @param outLen
	 * @param inData
	 * @param inLen
     * @throws SecEngineException
     */
	public void cryptPBEncrypt(
			byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter,
			int algType, byte[] iv, int ivLen, byte[] outData, int[] outLen,
			byte[] inData, int inLen
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "cryptPBEncrypt Method");
	         SecurityEngine.getInstance().CryptPBEncrypt(
	        		 passwd, passwdLen, salt, saltLen, iter, algType, iv, ivLen, outData, outLen, inData, inLen		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 加密文件
     *
	 * @param recpList
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void encryptP7File(
			String recpList, String inputFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptP7File Method");
	         // File names are passed to the engine as given. Nothing here checks that the input
	         // exists or that the output path is writable.
	         SecurityEngine.getInstance().EncryptP7File(
	        		 recpList, inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 解密文件
     *
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void decryptP7File(
			String inputFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "decryptP7File Method");
	         SecurityEngine.getInstance().DecryptP7File(
	        		 inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 签名文件。
     *
	 * @param inputFileName
	 * @param operationFlag
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void signFile(
			String inputFileName, int operationFlag, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "signFile Method");
	         SecurityEngine.getInstance().SignFile(
	        		 inputFileName, operationFlag, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 验证签名文件.
     *
	 * @param signedFileName
	 * @param dataFileName
	 * @param outputFileName
	 * @return
     * @throws SecEngineException
     */
	public String verifySignFile(
			String signedFileName, String dataFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "verifySignFile Method");
	         return SecurityEngine.getInstance().VerifySignFile(
	        		 signedFileName, dataFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 获取加密文件的接收人列表。
     *
	 * @param fileName
	 * @return
     * @throws SecEngineException
     */
	public String getFileRecpList(
			String fileName 
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "getFileRecpList Method");
	         return SecurityEngine.getInstance().GetFileRecpList(
					 fileName
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对文件加密加签。
     *
	 * @param recpList
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void encryptSignFile(
			String recpList, String inputFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptSignFile Method");
	         SecurityEngine.getInstance().EncryptSignFile(
	        		 recpList, inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对文件解密验签。
     *
	 * @param inputFileName
	 * @param outputFileName
	 * @return
     * @throws SecEngineException
     */
	public String decryptVerifyFile(
			String inputFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "decryptVerifyFile Method");
	         return SecurityEngine.getInstance().DecryptVerifyFile(
	        		 inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 对文件进行对称加密。
     *
	 * @param algType
	 * @param keyBuf
	 * @param keyLen
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void p7CryptEncryptFile(
			int algType, byte[] keyBuf, int keyLen, String inputFileName,
			String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "p7CryptEncryptFile Method");
	         SecurityEngine.getInstance().P7CryptEncryptFile(
	        		 algType, keyBuf, keyLen, inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	



	/**
	 * 对文件进行对称解密。
     *
	 * @param keyBuf
	 * @param keyLen
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public void p7CryptDecryptFile(
			byte[] keyBuf, int keyLen, String inputFileName,
			String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "p7CryptDecryptFile Method");
	         SecurityEngine.getInstance().P7CryptDecryptFile(
	        		 keyBuf, keyLen, inputFileName, outputFileName 		
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 检查P7文件。
     *
	 * @param checkFileName
     * @throws SecEngineException
     */
	public void p7CheckFile(
			String checkFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "p7CheckFile Method");
	         SecurityEngine.getInstance().P7CheckFile(
	        		 checkFileName
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 邮件安全加签名加密。
     *
	 * @param inputFileName
	 * @param flag
	 * @param outputFileName
	 * @param configPathName
     * @throws SecEngineException
     */
	public void encryptSignMailFile(
			String inputFileName, int flag, String outputFileName,
			String configPathName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptSignMailFile Method");
	         SecurityEngine.getInstance().EncryptSignMailFile(
	        		 inputFileName, flag, outputFileName, configPathName
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

	/**
	 * 邮件安全解密验签名。
     *
	 * @param inputFileName
	 * @param outputFileName
     * @throws SecEngineException
     */
	public String decryptSignMailFile(
			String inputFileName, String outputFileName
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "decryptSignMailFile Method");
	         return SecurityEngine.getInstance().DecryptSignMailFile(
	        		 inputFileName, outputFileName
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 邮件安全解密验签名。
     *
	 * @param inputFileName
	 * @param outputFileName
	 * @param status
	 * @return
     * @throws SecEngineException
     */
	public String decryptSignMailFileEx(
			String inputFileName, String outputFileName, int[] status 		
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "decryptSignMailFileEx Method");
	         // status is a caller-owned array passed through to the engine. Any values the engine
	         // writes there are seen by the caller.
	         return SecurityEngine.getInstance().DecryptSignMailFileEx(
	        		 inputFileName, outputFileName, status
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 邮件安全加签名加密。
     *
	 * @param sender
	 * @param inputFileName
	 * @param flag
	 * @param outputFileName
	 * @param configPathName
     * @throws SecEngineException
     */
	public void encryptSignMailFileEx(
			String sender, String inputFileName, int flag, String outputFileName,
			String configPathName 		
		) throws SecEngineException {
		 try{
	         Log.i(TAG, "encryptSignMailFileEx Method");
	         SecurityEngine.getInstance().EncryptSignMailFileEx(
	        		 sender, inputFileName, flag, outputFileName, configPathName
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}
	
	/**
	 * 生成摘要。
     *
	 * @param inputData
	 * @param hashType
	 * @return
     * @throws SecEngineException
     */
	public byte[] GenHashData(byte[] inputData, int hashType) throws SecEngineException {
		 try{
	         Log.i(TAG, "GenHashData Method");
	         // There is no null check here. inputData and hashType go straight to the engine, and
	         // its result is returned as-is.
	         return SecurityEngine.getInstance().GenHashData(
					 inputData, hashType
	        	);
	     } catch(SecurityEngineException e){
	    	 SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
	    	 throw mSecEngineException;
	     }
	}

}
