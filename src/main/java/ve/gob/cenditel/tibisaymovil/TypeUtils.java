package ve.gob.cenditel.tibisaymovil;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between File, Uri and path lists. The output keeps the input order, and every method
 * throws on a null list.
 */
public class TypeUtils 
{
	/**
	 * Convierte una lista de objetos File a un ArrayList de objetos Uri
	 * 
	 * @param filesList una lista de archivos de los archivos a convertir a ArrayList de Uri
	 * 
	 * @return resultadoConversion ArrayList de Uri
	 */
	public static ArrayList<Uri> convertToUriArrayList( List<File> filesList )
	{
		ArrayList<Uri> resultadoConversion = new ArrayList<Uri>( filesList.size() ); 
		for( File f : filesList )
		{
			// Uri.fromFile builds a file scheme Uri from the file's path.
			resultadoConversion.add( Uri.fromFile( f ) );
		}
		
		return resultadoConversion;
	} 
	
	/**
	 * Convierte una lista de objetos File a un ArrayList de objetos String
	 * 
	 * @param filesList una lista de archivos a convertir a un ArrayList de objetos Serializable
	 * 
	 * @return resultadoConversion ArrayList de String con los paths correspondientes de los archivo
	 */
	public static ArrayList<String> convertToStringArrayList( List<File> filesList )
	{
		ArrayList<String> resultadoConversion = new ArrayList<String>( filesList.size() );
		for( File f : filesList )
		{
			// Relative files are resolved against the process working directory here, so a round
			// trip through convertToFileList yields absolute files.
			resultadoConversion.add( f.getAbsolutePath() );
		}
		
		return resultadoConversion;
	}
	
	/**
	 * Convierte un ArrayList de String en un ArrayList de objetos java File
	 * 
	 * @param paths un ArrayList de String con el pathname de los objetos java File
	 * 
	 * @return List<File> ArrayList de objetos java File
	 */
	public static List<File> convertToFileList( ArrayList<String> paths )
	{
		ArrayList<File> resultadoConversion = new ArrayList<File>( paths.size() );

		for(String f : paths)
		{
			resultadoConversion.add(new File(f));
		}

		return resultadoConversion;
	}
}
