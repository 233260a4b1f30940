/*
 * A preset that holds a list of group names, stored in its file as one comma-separated line. read
 * removes all whitespace from the first line and splits it on commas, so " a, b ,c" gives a, b and
 * c. write joins the groups with commas, and toString shows the preset name with the same joined
 * list.
 */
package lorratec.community.preset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import lorratec.om.image.Info;

public class CommunityPermission extends Info {
    private final Collection<String> groups = new ArrayList<>();

    public Collection<String> getGroups() {
        return groups;
    }

    @Override
    protected void read(final BufferedReader inFile) throws Exception {
        // A file with no lines makes readLine return null; it is read as a preset with no groups.
        final String groupsAsString = inFile.readLine();

        // Clearing first makes a second read replace the groups instead of appending to them.
        groups.clear();
        if (groupsAsString == null) {
            return;
        }
        // An empty first line gives a single empty-string group, because splitting "" returns one
        // empty element.
        groups.addAll(Stream.of(StringUtils.deleteWhitespace(groupsAsString).split(",")).collect(Collectors.toList()));
    }

    @Override
    protected void write(final BufferedWriter raf) throws Exception {
        // No line terminator is written after the list.
        raf.write(groups.stream().map(Object::toString).collect(Collectors.joining(",")));
    }

    @Override
    public String toString() {
        return "Community Permission " + getName() //
            + " - groups -> " + groups.stream().map(Object::toString).collect(Collectors.joining(","));
    }
}
