package ve.gob.cenditel.tibisaymovil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableFile;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.util.encoders.Base64Encoder;

public class CryptoUtils {
	
	/**
	 * Builds a DER-encoded PKCS #7 (CMS SignedData) signature over the bytes of datos, signed by
	 * privKey and carrying cert. The result is detached: the file content is not inside it, so a
	 * verifier also needs the original file.
	 */
	public static byte[] signPKCS7 (File	 datos, //Se firman los datos provenientes del archivo datos
									X509Certificate cert /*Certificado*/, 
									PrivateKey  		privKey ) /*Llave privada*/ 
									throws CertificateEncodingException, CMSException,
									IOException, OperatorCreationException {
									
		//Creando el proveedor
		BouncyCastleProvider providerBC = new BouncyCastleProvider();
			
		// Creando la lista de certificados
		ArrayList<X509Certificate> certList = new ArrayList<>();   			   
		    
	    // AGREGAR DATOS en datos
		CMSTypedData msg = new CMSProcessableFile(datos);
				        
		//Agregar el certificado a la lista de certificados. esto lo podemos hacer por que list es una forma de trabajar con array
		certList.add(cert);
		
		//Convertir certificados a tipo JcaCertStore  por que el metodo addCertificates, lo pide de esa forma
		Store certs = new JcaCertStore(certList); 
		    
	    // Crear el generador de mensajes firmados (SignedData)
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        
        // Crear el firmante
        ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(providerBC).build(privKey);               
                                
        //El firmante
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(providerBC).build()).build(sha256Signer, cert));
        
        //Necesario para agregar el certificado
        gen.addCertificates(certs);

        // PKCS #7 firmado	               
        CMSSignedData cmsData = gen.generate(msg, false);
        			
		//Codificado en bytes, el metodo getEncode devuelve un array de bytes
		byte[] result = cmsData.getEncoded();     	        						    	
        
		return result;
	}
	
	private static String base64Encode (byte[] inbuf) throws IOException 
	{	
		Base64Encoder coder = new Base64Encoder();
		ByteArrayOutputStream outbuf = new ByteArrayOutputStream();
		coder.encode(inbuf, 0, inbuf.length, outbuf);
		String result = outbuf.toString();
		
		return result;	
	}
	
	private static byte[] base64Decode (String inbuf) throws IOException 
	{
		Base64Encoder coder = new Base64Encoder();
		ByteArrayOutputStream outbuf = new ByteArrayOutputStream();
		coder.decode (inbuf, outbuf);
		byte[] result = outbuf.toByteArray();
		return result;		
	}
}
