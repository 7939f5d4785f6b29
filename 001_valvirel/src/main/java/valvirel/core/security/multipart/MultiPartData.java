/*
 * Holds the fields of one part of a multipart body while a parser fills it line by line through
 * the package-private setters. The part's type starts as UNKNOWN. A non-empty name turns UNKNOWN
 * into PARAMETER, and any non-empty filename turns the part into FILE. The public getters then
 * expose the name, the trimmed values, the content type and the raw file bytes.
 */
package valvirel.core.security.multipart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

public class MultiPartData {

    /**
     * Final, and getParamValues hands out this same list, so a caller that changes it changes this
     * part.
     */
    private final List<String> paramValues;
    private MultiPartType type;

    private String name;
    private String filename;
    private String contentType;
    private byte[] fileData;

    public MultiPartData() {
        paramValues = new ArrayList<>();
        type = MultiPartType.UNKNOWN;
        name = "";
        filename = "";
        contentType = "";
        fileData = new byte[0];
    }

    public boolean isParamOrFileType() {
        return type != MultiPartType.UNKNOWN;
    }

    public boolean isFileType() {
        return type == MultiPartType.FILE;
    }

    public boolean isParamType() {
        return type == MultiPartType.PARAMETER;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty name is ignored, so a header without name= leaves the part as it was. A name only
     * promotes UNKNOWN to PARAMETER and never downgrades a part already marked FILE.
     */
    void setName(final String name) {
        if ("".equals(name)) {
            return;
        }
        this.name = name;
        if (type == MultiPartType.UNKNOWN)
            type = MultiPartType.PARAMETER;
    }

    public List<String> getParamValues() {
        return paramValues;
    }

    void addParamValue(final String paramValue) {
        // Values are trimmed, so a line such as "abc\r\n" is stored as "abc".
        this.paramValues.add(paramValue.trim());
    }

    public String getFilename() {
        return filename;
    }

    /**
     * A filename always marks the part as FILE, even after setName has marked it PARAMETER.
     */
    void setFilename(final String filename) {
        if ("".equals(filename)) {
            return;
        }
        this.filename = filename;
        type = MultiPartType.FILE;
    }

    public String getContentType() {
        return contentType;
    }

    void setContentType(final String contentType) {
        this.contentType = contentType.trim();
    }

    public byte[] getFileData() {
        return fileData;
    }

    void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MultiPartData that = (MultiPartData) o;
        return type == that.type &&
                ObjectsUtils.equals(paramValues, that.paramValues) &&
                ObjectsUtils.equals(name, that.name) &&
                ObjectsUtils.equals(filename, that.filename) &&
                ObjectsUtils.equals(contentType, that.contentType) &&
                Arrays.equals(fileData, that.fileData);
    }

    @Override
    public int hashCode() {
        // paramValues is left out of the hash. Equal objects still hash alike, because every
        // hashed field is also compared in equals.
        int result = ObjectsUtils.hash(type, name, filename, contentType);
        result = 31 * result + Arrays.hashCode(fileData);
        return result;
    }

    @Override
    public String toString() {
        // fileData is not printed, and the values are joined with single spaces.
        return new StringBuilder()
                .append(super.toString())
                .append(": { ")
                .append("type: ").append(type).append(", ")
                .append("name: ").append(name).append(", ")
                .append("values: ").append(StringUtils.join(this.paramValues, " ")).append(", ")
                .append("filename: ").append(filename).append(", ")
                .append("contentType: ").append(contentType).append(" ")
                .append("}").toString();
    }
}
