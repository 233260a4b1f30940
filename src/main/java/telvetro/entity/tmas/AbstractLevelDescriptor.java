/*
 * Plain holder for one level's settings, each field reached only through its own setter and
 * getter.
 */
package telvetro.entity.tmas;

/**
 * Describes one level: its number, its type and the pre, post and convert values.
 */
public class AbstractLevelDescriptor
{

    protected String type;
    /**
     * Until their setters run, level stays 0 and type, pre, post and convert stay null.
     */
    protected int level = 0;
    protected String pre = null;
    protected String post = null;
    protected String convert = null;

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setPre(String pre)
    {
        this.pre = pre;
    }

    public void setPost(String post)
    {
        this.post = post;
    }

    public void setConvert(String convert)
    {
        this.convert = convert;
    }

    public int getLevel()
    {
        return level;
    }

    public String getPre()
    {
        return pre;
    }

    public String getPost()
    {
        return post;
    }

    public String getConvert()
    {
        return convert;
    }

    public String getType()
    {
        return type;
    }
}
