package app.document;

import android.content.Context;

import com.google.common.io.Files;
import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import app.document2.Document;
import app.document2.DocumentException;
import app.document2.TwfFile;
import app.export.DocumentExporter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.CRC32;

public class SwrdArchive {
	public File file;
	public int version;
    public byte[] header;
    public UUID guid;
    public int timestamp;
    public byte kind;
    public byte mode;
    public String clientVersion;
    public int fileCount = -1;
    public int recordCount;
    public ArrayList<Record> records;
    public ArrayList<File> entries;
    public byte[] thumbnail;
    public int thumbnailLength;
    public boolean dirty = false;
    public static int defaultMask = 63;
    /**
     * Bytes before the thumbnail: the 15-byte signature, version, GUID, timestamp, kind, mode,
     * 10-byte client version, file count and thumbnail length.
     */
    public static final int HEADER_SIZE = 59;
    
    public long[] extraIds = null;

    public SwrdArchive()
    {
        this(null);
    }
    
    /**
     * Rebuilds the archive listed in the index of an expanded swrd directory
     * and returns its expanded directory.
     */
    public static File readIndexedArchive(File archiveDir)
    {
    	File indexFile = new File(archiveDir, "swrd_index.txt");
    	if (!indexFile.exists())
    		return null;
    	
    	SwrdIndex doc = new SwrdIndex(indexFile);
    	SwrdArchive archive = doc.getSource();
    	try
    	{
    		for (File f : doc.getFiles())
    			archive.addEntry(f);
    		if (archive.save())
    			return archive.getExpandedDir();
    		return null;
    	} catch (Exception ex)
    	{
    		AppUtils.logError(ex);
    		return null;
    	}
    }

    /**
     * @param file
     * File that determines the name and location of the swrd file to be created;
     * when null, the first file of the list is used.
     * @param list
     * List of TWF files to put into the swrd file.
     * @return
     * Path to the created swrd file.
     */
    public static File createArchive(File file, List<File> list)
    {
    	return buildArchive(file, list, true, false);
    }
    
    public static File buildArchive(File file, List<File> list, boolean delete, boolean copy)
    {
    	try
    	{
	        if (list.size() == 0)
	        	return null;
	        if (file == null)
	            file = (File)list.get(0);
	
	        String baseName = AppUtils.getBaseName(file);
	        String str3 = AppUtils.getRelativeFolder(file);
	        str3 = AppUtils.getDocumentsFolder(false) + str3;
	        file = new File(str3, baseName + ".swrd");
	        if (file.exists()) {
	            file = new File(str3, baseName + " 1.swrd");
	            for (int i = 2; file.exists(); ++i) {
	                file = new File(str3, baseName + " " + i + ".swrd");
	            }
	        }
	        final SwrdArchive archive = new SwrdArchive(file);
	        File expanded_dir = archive.getExpandedDir();
	        expanded_dir.mkdirs();
	        final Iterator<File> iterator = list.iterator();
	        while (iterator.hasNext()) {
	            File source = iterator.next();
	            if (!AppUtils.isSinglePage(source)) {
	                continue;
	            }
	            final File file2 = new File(expanded_dir, source.getName());
	            if (delete)
	                AppUtils.moveTwfWithoutCopy(source, file2, copy);
	            else
	                AppUtils.moveTwfFile(source, file2, copy);
	            archive.addEntry(file2);
	        }
	        if (!archive.writeArchive(true ^ copy)) {
	        	if (archive.getFile().exists())
	        		archive.getFile().delete();
	        	if (archive.getExpandedDir().exists())
	        		AppUtils.deleteRecursive(archive.getExpandedDir());
	            return null;
	        }
	        if (archive.getExpandedDir().exists())
	        	AppUtils.deleteRecursive(archive.getExpandedDir());
	        return file;
    	} catch (Exception ex)
    	{
    		AppUtils.logError(ex);
    		return null;
    	}
    }
    
    public static File archiveFiles(File outputFile, File[] inputFiles)
    {
    	return archiveFilesMode(outputFile, inputFiles, true);
    }
    
    public static File archiveFilesMode(File outputFile, File[] inputFiles, boolean move)
    {
    	List<File> list = new ArrayList<>();
    	for (File f : inputFiles)
    		list.add(f);
    	return buildArchive(outputFile, list, move, !move);
    }
    
    public static File importDocument(Context context, File file)
    {
    	return convertDocument(context, file, true);
    }
    
    public static File convertDocument(Context context, File file, boolean pack)
    {
    	try {
            TwfFile document = new TwfFile(file.getAbsolutePath());
            document.readFile();
            File thumbFile = AppUtils.getSmallThumbExtracting(file, false, false);
            if (document.getThumbnailPath() == null)
            {
            	if (thumbFile.exists())
                	document.setThumbnail(thumbFile.getAbsolutePath());
                else
                {
                	if (!thumbFile.getParentFile().exists())
                		thumbFile.getParentFile().mkdirs();
	                DocumentExporter.renderToFile(AppUtils.getTempPathNoFolder("Testing.123", true),
	                		document.getBackgroundPath(), thumbFile.getAbsolutePath(), document.getSignatures(),
	                		document.getPenMarkers(), document.getTexts(), context);
		            document.setThumbnail(thumbFile.getAbsolutePath());
                }
            }
            document.saveFile();
            if (pack)
            {
            	File outFile = new File(file.getParent(), AppUtils.getBaseName(file) + ".swrp");
            	AppUtils.renameTwf(file, outFile);
            	return packFile(outFile, true, false);
            } else
            	return file;
        } catch (Exception ex) {
        	AppUtils.logError(ex);
        	return null;
        }
    }

    public static File convertTwf(Context context, String originalName, String title, File file, Document doc, boolean twf2, boolean delete, boolean onlyDoc, boolean skipPack)
    {
    	File outFile = null;
    	if (!file.getName().toLowerCase(Locale.US).endsWith(".twf") && !file.getName().toLowerCase(Locale.US).endsWith(".twf2"))
    		return null;
    	if (twf2)
    		delete = true;
    	try {
	        String baseName = AppUtils.getBaseName(file);
	        String str3 = AppUtils.sanitizeFileName(AppUtils.getDocumentTitle(file));
	        String extension;
	        if (twf2)
	        	extension = "twf2";
	        else
	        	extension = "swrp";
	        File file2;
	        if (!title.isEmpty())
	        	file2 = new File(AppUtils.buildUniquePath(title, str3, extension,false, false));
	        else
	        	file2 = new File(AppUtils.getUniqueDocPath(str3, extension, false, false));
	
	        String outBaseName = AppUtils.getBaseName(file2);
	        if (doc != null)
	            doc.addPage(file2.getAbsolutePath());
	
            String oldStr3 = AppUtils.getThumbsDir(false);
            String newStr3 = AppUtils.getThumbsDir(false);
            if (!title.isEmpty())
            {
            	oldStr3 = oldStr3 + originalName + File.separator;
            	newStr3 = newStr3 + new File(title).getName() + File.separator;
            }
            if (!onlyDoc)
	            if (!new File(newStr3).exists())
	                new File(newStr3).mkdirs();
            
            if (!file2.getParentFile().exists())
                file2.getParentFile().mkdirs();
            File thumbFile = new File(oldStr3, baseName + "-small.jpg");
            if (twf2)
            {
            	AppUtils.renameFile(file.getAbsolutePath(), file2.getAbsolutePath(), true);
            	outFile = file2;
            } else
            {
            	TwfFile document = new TwfFile(file.getAbsolutePath());
            	document.readFile();
	            if (document.getThumbnailPath() == null)
	            {
	            	if (thumbFile.exists())
	                	document.setThumbnail(thumbFile.getAbsolutePath());
	                else
	                {
	                	if (!thumbFile.getParentFile().exists())
	                		thumbFile.getParentFile().mkdirs();
		                DocumentExporter.renderToFile(AppUtils.getTempPathNoFolder("Testing.123", true),
		                		document.getBackgroundPath(), thumbFile.getAbsolutePath(), document.getSignatures(),
		                		document.getPenMarkers(), document.getTexts(), context);
			            document.setThumbnail(thumbFile.getAbsolutePath());
	                }
	            }
	            document.setTitle(outBaseName);
	            FileOutputStream stream = new FileOutputStream(file2);
	            try {
	            	document.writeStream(stream);
	            } finally {
	            	stream.close();
	            }
	            if (delete)
	                file.delete();
            }
            if (!onlyDoc)
            {
	            File destThumbFile = new File(newStr3, outBaseName + "-small.jpg");
	            if (thumbFile.exists())
	            {
	            	if (delete)
		                AppUtils.renameFile(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
		            else
		                AppUtils.copyFileReplacing(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
	            }
	            
	            thumbFile = new File(oldStr3, baseName + "-large.jpg");
	            if (thumbFile.exists())
	                thumbFile.delete();
	
	            thumbFile = new File(oldStr3, baseName + "-original.crop");
	            destThumbFile = new File(newStr3, outBaseName + "-original.crop");
	            if (thumbFile.exists())
	            {
		            if (delete)
		            	AppUtils.renameFile(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
		            else
		            	AppUtils.copyFileReplacing(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
	            }
	
	            thumbFile = new File(oldStr3, baseName + "-original.jpg");
	            destThumbFile = new File(newStr3, outBaseName + "-original.jpg");
	            if (thumbFile.exists())
	            {
		            if (delete)
			            AppUtils.renameFile(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
			        else
			           AppUtils.copyFileReplacing(thumbFile.getAbsolutePath(), destThumbFile.getAbsolutePath(), true);
	            }
            }
            if (!twf2)
            {
            	if (!skipPack)
            		outFile = packFile(file2, true, onlyDoc);
            	else
            		outFile = file2;
            } else
            	outFile = file2;
    	} catch (Exception ex)
    	{
    		AppUtils.logError(ex);
    	} catch (Throwable t) {
    		AppUtils.logError(new Exception(t));
    	}
    	return outFile;
    }

    public static File packSingleFile(File file) {
        return packFile(file, true, false);
    }
    
    public static File packFile(File file, boolean delete, boolean copy) {
    	List<File> list = new ArrayList<>();
    	list.add(file);
    	return buildArchive(null, list, delete, copy);
    }

    public static String extractIdFromFolder(File file) {
    	String name = file.getParentFile().getName();
    	return name.substring(10, name.length() - 19);
    }

    public void readHeader(InputStream stream) throws RecordException, IOException
    {
    	readHeaderAndThumbnail(stream, true);
    }
    
    /**
     * Reads the header from a stream that starts at the beginning of an archive, such as the
     * first bytes of a cloud copy; the thumbnail only when readThumb is set.
     */
    public void load(InputStream stream, boolean readThumb) throws RecordException, IOException {
        readHeaderAndThumbnail(stream, readThumb);
    }

    /**
     * The thumbnail's length in bytes, known once the header has been read.
     */
    public int getWidth() {
        return this.thumbnailLength;
    }

    /**
     * The thumbnail's offset in the archive: it follows the header.
     */
    public int getHeight() {
        return HEADER_SIZE;
    }

    public void readHeaderAndThumbnail(InputStream stream, boolean readThumb) throws RecordException, IOException {
        DataInputStream reader = new DataInputStream(stream);
        this.header = new byte[15];
        if (reader.read(this.header) != 15) {
            throw new RecordException("Wrong header");
        }
        if (!new String(this.header).equals("#scanwritr.doc#")) {
            throw new RecordException("Wrong header");
        }
        try {
            this.version = reader.readInt();
        } catch (IOException e) {
            throw new RecordException("Wrong version format");
        }
        
        try {
            long msg, lsg;
            msg = reader.readLong();
            lsg = reader.readLong();
            this.guid = new UUID(msg, lsg);
        } catch (IOException e) {
            throw new RecordException("Error in GUID");
        }

        try {
            this.timestamp = reader.readInt();
        } catch (IOException e) {
            throw new RecordException("Error in timestamp");
        }
        
        this.kind = reader.readByte();
        this.mode = reader.readByte();
        byte[] clientVersion = new byte[10];
        if (stream.read(clientVersion) != 10)
        	throw new RecordException("Wrong client version");
        this.clientVersion = new String(clientVersion);
        
        try {
            this.fileCount = reader.readInt();
        } catch (Exception e) {
            throw new RecordException("Wrong number of files");
        }
        this.recordCount = 0;
        this.records = new ArrayList<Record>();

        try {
            this.thumbnailLength = reader.readInt();
        } catch (Exception e) {
            throw new RecordException("Wrong thumbnail length");
        }
        
        if (this.thumbnailLength < 0 || (this.file != null && this.thumbnailLength >= this.file.length()))
        	throw new RecordException("Wrong thumbnail length");
        
        if (readThumb)
        {
	        this.thumbnail = new byte[this.thumbnailLength];
	        if (reader.read(this.thumbnail) != this.thumbnailLength) {
	            throw new RecordException("Wrong thumbnail");
	        }
        }
    }
    
    public final Record readRecord(FileInputStream stream) throws IOException
    {
        DataInputStream reader = new DataInputStream(stream);
        int n = reader.readByte();
    	int recordLength = reader.readInt();
    	Record record;
    	if (n == 0)
    	{
    		record = new TextRecord();
    	} else
    		record = new NullRecord();
    	record.read(reader, recordLength);
    	return record;
    }

    public boolean save() throws IOException
    {
    	return writeArchive(true);
    }
    
    public boolean writeArchive(boolean delete) throws IOException
    {
        FileOutputStream stream = null;
        DataOutputStream writer = null;
        try
        {
            if (this.file == null)
            {
            	return false;
            }
            if (this.entries.size() == 0)
            {
            	return false;
            }
            this.file.getParentFile().mkdirs();
            if (this.file.exists())
            {
            	if (this.file.isDirectory())
            		AppUtils.deleteRecursive(this.file);
            	else
            		this.file.delete();
            }
            stream = new FileOutputStream(this.file);
            writer = new DataOutputStream(stream);
            this.writeHeader(writer);
            String str = "";
            for (File entry : this.entries) {
                String recName = AppUtils.readOcrText(entry);
                if (recName == null)
                    recName = "";
                str = str + recName + '\u0000';
                byte[] fileBytes = new byte[(int)entry.length()];
                FileInputStream fileStream = new FileInputStream(entry);
                fileStream.read(fileBytes);
                fileStream.close();
                long crc32 = this.crc32(fileBytes);

                writer.writeShort((short)entry.getName().getBytes().length);
                writer.writeInt((int)crc32);
                writer.writeInt((int)entry.length());
                writer.write(entry.getName().getBytes());
                writer.write(fileBytes);
            }
            this.getFileVariant(delete);

            if (str.length() > this.entries.size()) {
                this.recordCount += 1;
                this.records.add(new TextRecord(str));
            }

            int lenght = 0;
            for (final Record rec : this.records)
            {
                rec.write(writer);
                lenght += rec.getLength() + 5;
            }
            
            if (lenght > 0)
            {
            	Record attrRecord = new AttributesRecord(lenght);
            	attrRecord.write(writer);
            }
            writer.close();
            OcrIndexService.startUpdateFile(AppController.getActivity(), this.file.getAbsolutePath());
            return true;
        } catch (Exception ex) {
        	AppUtils.logError(ex);
        	return false;
        } finally
        {
        	if (writer != null)
        		writer.close();
        	if (stream != null)
        		stream.close();
        }
    }

    public void restoreNames() {
    	for (Record rec : this.records)
    	{
    		if (!(rec instanceof TextRecord))
    			continue;
    		String recName = ((TextRecord)rec).getText();
	        List<String> list = new ArrayList<String>();
	        final Scanner scanner = new Scanner(recName);
	        scanner.useDelimiter("\0");
	        if (recName.length() > 1) {
	            if (recName.charAt(0) == '\0') {
	                list.add("");
	            }
	        }
	        while (scanner.hasNext() && list.size() < this.entries.size()) {
	            list.add(scanner.next());
	        }
	        if (list.size() != this.entries.size()) {
	        	continue;
	        }
	        for (int i = 0; i < this.entries.size(); ++i) {
	            AppUtils.writeOcrText((File)this.entries.get(i), (String)list.get(i));
	        }
	        return;
    	}
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void writeHeader(DataOutputStream stream) throws IOException, DocumentException
    {
    	stream.write("#scanwritr.doc#".getBytes());
    	stream.writeInt(1);
        if (this.guid == null)
        	this.guid = UUID.randomUUID();
        stream.writeLong(this.guid.getMostSignificantBits());
        stream.writeLong(this.guid.getLeastSignificantBits());
        stream.writeInt((int) (System.currentTimeMillis() / 1000L));
        stream.write(5);
        
        String version = AppController.getVersionName();
        for (int i = version.length(); i < 10; ++i)
            version += " ";
        version = version.substring(0, 10);

        if (version.indexOf("PRO") >= 0)
            stream.write(2);
        else 
            stream.write(1);
        stream.write(version.getBytes());

        stream.writeInt(this.entries.size());
        File thumb = (File)this.entries.get(0);
        File thumbFile = AppUtils.getSmallThumb(thumb, false);
        if (!thumbFile.exists())
        {
            TwfFile doc = new TwfFile(thumb.getAbsolutePath());
            doc.readFirstPage();
            thumbFile = doc.getThumbnail().getFile();
        }
        stream.writeInt((int)thumbFile.length());
        Files.copy(thumbFile, stream);
    }

    public void writeThumbnail() {
        try {
            if (this.thumbnail == null) {
                this.load();
            }
            final File thumbnailFile = this.getThumbnailFile();
            thumbnailFile.getParentFile().mkdirs();
            final FileOutputStream stream = new FileOutputStream(thumbnailFile);
            stream.write(this.thumbnail);
            stream.close();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        catch (RecordException ex) {
            ex.printStackTrace();
        }
    }

    public void addEntry(final File file)
    {
        this.entries.add(file);
    }

    public final long crc32(final byte[] array) {
        final CRC32 crc32 = new CRC32();
        crc32.update(array);
        return crc32.getValue();
    }

    public void clearExpandedDir() {
        File expanded_dir = getExpandedDir();
        try{
        	if (expanded_dir.exists())
	        {
	        	File del = new File(expanded_dir.getParent(), expanded_dir.getName() + "-delete");
	        	expanded_dir.renameTo(del);
	        	AppUtils.deleteRecursive(del);
	        }
        } catch (Exception ex)
        {
        	AppUtils.logError(ex);
        }
    }

    public void extractEntry(FileInputStream stream, PrintWriter writer) throws RecordException, IOException {
        FileOutputStream temp = null;
        DataInputStream reader = new DataInputStream(stream);
        File expanded_dir = getExpandedDir();
        FileEntry entry = new FileEntry(reader, version);
        String path = entry.getName();
        File file = new File(expanded_dir, path);
        String basePath = expanded_dir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator))
        {
        	throw new RecordException("Wrong file name");
        }
        this.entries.add(file);

        writer.println(path);
        byte[] fileContent = new byte[entry.getFileLength()];
        if (stream.read(fileContent) != entry.getFileLength())
        {
        	throw new RecordException("Error while reading file");
        }
        long crc32 = this.crc32(fileContent);
        if (entry.getCrc() != (int)crc32)
        {
        	throw new RecordException("Error in CRC");
        }
        file.getParentFile().mkdirs();
        try
        {
	        temp = new FileOutputStream(file);
	        temp.write(fileContent);
        } finally
        {
        	if (temp != null)
        		temp.close();
        }
        AppUtils.getSmallThumbExtracting(file, false, true);
    }

    public File expandArchive() 
    {
        File expanded_dir = null;
    	PrintWriter writer = null;
        try {
            expanded_dir = getExpandedDir();
            if (expanded_dir.exists())
            {
            	if (expanded_dir.isDirectory())
            	{
            		File del = new File(expanded_dir.getParent(), expanded_dir.getName() + "-delete");
            		expanded_dir.renameTo(del);
            		AppUtils.deleteRecursive(del);
            	} else
            		expanded_dir.delete();
            }
            expanded_dir.mkdirs();

            writer = new PrintWriter(new FileWriter(new File(expanded_dir, "swrd_index.txt")));
            writer.println(this.file.getAbsolutePath());

            if (!this.file.exists())
                return expanded_dir;

            FileInputStream stream = new FileInputStream(this.file);
            try {
	            this.readHeader(stream);
	            
	            writer.println(this.guid.getMostSignificantBits());
	            writer.println(this.guid.getLeastSignificantBits());
	
	            for (int i = 0; i < this.fileCount; ++i) {
	                this.extractEntry(stream, writer);
	            }
	            
	            // the attributes record that closes the file is not kept
	            while(stream.available() > 0)
	            {
	            	Record rec = readRecord(stream);
	            	if (rec.getType() != 15)
	            	{
		        		++this.recordCount;
		                this.records.add(rec);
	            	}
	            }
	            this.restoreNames();
            } finally {
            	stream.close();
            }
        } catch (RecordException e) {
            AppUtils.deleteRecursive(expanded_dir);
            AppUtils.logError(e);
            if (expanded_dir != null && expanded_dir.exists())
                AppUtils.deleteRecursive(expanded_dir);
            return null;
        } catch (IOException e) {
            AppUtils.logError(e);
            if (expanded_dir != null && expanded_dir.exists())
                AppUtils.deleteRecursive(expanded_dir);
            return null;
        } finally {
            if (writer != null)
                writer.close();
        }
        return expanded_dir;
    }

    public boolean getDirty() {
        return this.dirty;
    }

    public File getFile() {
        return this.file;
    }

    public List<File> getEntries() {
        return this.entries;
    }

    public File getExpandedDir() {
        return new File(file.getParent(), ".swrd-dir." + file.getName() + ".swrd.expanded");
    }

    public String readAttributes() {
    	String text = "";
    	FileInputStream stream = null;
    	try {
	    	long length = file.length();
	    	if (length < 23L)
	    	{
	    		return "";
	    	}
	    	// the file ends with the offset of the attribute records followed by the signature
	    	stream = new FileInputStream(file);
	    	DataInputStream inData = new DataInputStream(stream);
	    	inData.skip(length - 23L);
	    	int pos = inData.readInt();
	    	byte[] signature = new byte[19];
	    	int read = inData.read(signature);
	    	inData.close();
	    	if (read != 19)
	    		return "";
	    	if (!new String(signature).equals("##SWRD-ATTRIBUTES##"))
	    		return "";
		    stream = new FileInputStream(file);
	    	stream.skip(length - pos);
	    	while (stream.available() > 0)
	    	{
	    		Record rec = readRecord(stream);
	    		if (rec.getType() == 0)
	    		{
	    			text = ((TextRecord)rec).getText();
	    			break;
	    		}
	    	}
    	} catch (Exception ex)
    	{
    		AppUtils.logError(ex);
    	} finally {
    		try {
    		if (stream != null)
    			stream.close();
    		}catch (Exception ex) {}
    	}
    	return text;
    }
    
    public File getThumbnailFile() {
    	return getFileVariant(false);
    }

    public File getFileVariant(boolean big) {
    	return AppUtils.getSmallThumb(file, big);
    }

    public int getThumbnailLength() {
        return this.thumbnailLength;
    }
    
    public int getMaxVersion()
    {
        return 59;
    }
    
    public void load() throws RecordException, IOException {
        FileInputStream stream = null;
        if (this.file == null || !this.file.exists())
            throw new FileNotFoundException();
        if (this.file.isDirectory())
            throw new RecordException("Unknown error");
        try
        {
	        stream = new FileInputStream(this.file);
	        this.readHeader(stream);
        } finally {
        	if (stream != null)
        		stream.close();
        }
    }

    public SwrdArchive(File file)
    {
        this.file = file;
        this.guid = null;
        this.recordCount = 0;
        this.records = new ArrayList();
        this.fileCount = 0;
        this.entries = new ArrayList();
    }

    public SwrdArchive(File file, long msg, long lsg) {
        this.file = file;
        this.guid = new UUID(msg, lsg);
        this.recordCount = 0;
        this.records = new ArrayList();
        this.fileCount = 0;
        this.entries = new ArrayList();
    }
}
