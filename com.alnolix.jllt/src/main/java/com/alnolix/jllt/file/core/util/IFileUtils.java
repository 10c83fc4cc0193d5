package com.alnolix.jllt.file.core.util;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * Opérations concernant les fichiers (et dossiers) de PC ou des terminaux PayDot.
 */
public interface IFileUtils {
	
	/**
	 * Récupérer le contenu du fichier sous forme d'un tableau de bytes.
	 * 
	 * @param pathname le chemin d'accès du fichier
	 * @param serialNumber le numero de série si le fichier est un fichier terminal
	 * @return un byte[] représentant le fichier
	 */
	public byte[] getBinaryFileContent(String pathname, String serialNumber);

	/**
	 * Obtenir l'extension du fichier, au format local.<br>
	 * Le SUIFile est forcément un fichier, il n'y a pas de notion d'extension pour un dossier.<br>
	 * On récupère l'extension sans le '.' et en minuscule. Une extension existe si le File a au moins deux caractères : le point et un autre.
	 * 
	 * @param fileName le nom du fichier, peut être <code>null</code>
	 *
	 * @return l'extension du fichier ou <code>null</code> si ce n'est pas un fichier ou pas d'extension
	 */
	public String getExtension(String fileName);
	
	/**
	 * Récupérer le drive correspondant au chemin indiqué.
	 * 
	 * @param pathname le chemin du file
	 * @return le drive du chemin donné
	 */
	public String getDrive(String pathname);

	/**
	 * Extraire du pathname indiqué le drive correspondant pour en calculer l'espace disponible.
	 * @param file contenant le chemin complet dont on extrait le drive, non <code>null</code>
	 */
	public String getDriveForAvailableSpace(AbstractFile file);
	
	/**
	 * Indique si l'objet est bien existant.
	 * 
	 * @param pathname le chemin d'accès de l'objet recherché
	 * @param deviceName le numéro de série du terminal ou <code>null</code> si c'est sur le pc
	 * @return <code>true</code> si l'objet existe, <code>false</code> si le chemin ne correspond à rien
	 */
	public boolean isExist(String pathname, String deviceName);

	/**
	 * Récupérer le caractère séparateur de dossiers du file.
	 * 
	 * @return le caractère séparateur de dossiers
	 */
	public String getDirSeparator();
	
	/**
	 * Supprimer le fichier indiqué.
	 * 
	 * @param fileToDelete le File à supprimer, non <code>null</code>
	 */
	public boolean deleteFile(AbstractFile fileToDelete, String serialNumber);
	
	/**
	 * Renommer le fichier indiqué.
	 * 
	 * @param fileToRename; ni <code>null</code>, ni vide, ni avec des '/' ou '\'
	 * @param newName, jamais <code>null</code>
	 * @return <code>true</code> si le fichier a bien été renommé
	 */
	public boolean renameFile(AbstractFile fileToRename, String newName, String serialNumber);
	
	/**
	 * Supprimer le caractère ';' du chemin d'accès au terminal si elle est présente.<br>
	 * Le ';' n'est retourné que pour demander le mode binaire des fichiers mais elle ne doit pas être traitée.
	 * 
	 * @param pathname le chemin d'accès à modifier
	 * @return le chemin d'accès sans ';'
	 */
	public String removeLeadingSemicolon(String pathname);
	
	/**
	 * Creates newFolderName inside parentDirectory. deviceName selects the terminal, as in the
	 * other terminal methods.
	 */
	public AbstractFile createFolder(String parentDirectory, String newFolderName, String deviceName);
	
	/**
	 * Ajouter le séparateur (extrémité droite) '/' ou '\' si nécessaire.<br>
	 * Celui est déduit du contenu du dossier indiqué.
	 * 
	 * @param directory non <code>null</code>
	 * @return le dossier avec un séparateur à la fin
	 */
	public String appendDirSeparatorIfNeeded(String directory);
}
