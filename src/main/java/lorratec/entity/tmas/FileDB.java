package lorratec.entity.tmas;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Remembers every file path already reported under path, so that only files not seen before come
 * back as news.
 */
public class FileDB {
  Hashtable data;
  Vector news;
  String path ;

    public FileDB(String pa){
        path = pa;
        data = new Hashtable ();
        news = new Vector ();
    }//EO Constructor


    public Vector getNews(){
        // news is emptied on each call, so the Vector returned is only valid until the next
        // update.
        update ();
        return news;
    }//EO getNews


    public boolean update(){
        news.removeAllElements();
        // An empty path turns scanning off; path must not be null, since equals would then report
        // unequal and the scan would run on "null".
        if (!"".equals (path))
          findRecursifNew(path+File.separator, news);
        return true;
    }//EO update

    public void findRecursifNew(String fps, Vector newArr){
        File fp = new File(fps);
        String[] listFile = fp.list();
        // list() returns null when the path is not a readable directory.
        if(listFile==null)return;
        if(listFile.length==0)return;
        String df=null;
        File f=null;
        int max = listFile.length;
        for(int j=0;j<max;j++){
            //directories are searched recursively
            f = new File(fps+listFile[j]);
            if (!f.isDirectory()){
                df = fps+listFile[j];
                // A path is recorded the first time it is seen and never reported again unless
                // removeFromData drops it.
                if (!checkLastNew(df)){//<Check if traitement has been already done
                    newArr.addElement(df);
                    data.put(df,df);
                }//EO if
            }//EO if
            else findRecursifNew(fps+listFile[j]+File.separator, newArr);
        }//EO for j
    }//EO findRecursifNew


    public boolean checkLastNew(String n){
        return data.containsKey(n);
    }//EO checkLastNew

    public boolean checkAlreadyHandledByFilter(String n){
        return FolderManager.getInstance().isAlreadySentByPreviousFilters(n);
    }//EO checkAlreadyHandledByFilter

    public void removeFromData(String name){
        data.remove(name);
    }//EO removeFromData


}//EO Class FileDB
