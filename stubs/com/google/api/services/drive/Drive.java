// Stand-in for the Drive v3 client (the Drive server can't be had). It keeps the files on a folder
// of this machine: <dir>/<account name>/<space>/<file id>/<file name>, where <dir> is the system
// property drive.appdata.dir (default: drive-appdata under java.io.tmpdir).
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    public static final String DIR_PROPERTY = "drive.appdata.dir";
    private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'([^']*)'");

    private final java.io.File root;

    private Drive(java.io.File root) {
        this.root = root;
    }

    public Files files() {
        return new Files();
    }

    private java.io.File space(String name) throws IOException {
        java.io.File dir = new java.io.File(root, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Drive folder unavailable: " + dir);
        }
        return dir;
    }

    /** The folder of the file with this id, in any space. */
    private java.io.File fileDir(String fileId) throws IOException {
        java.io.File[] spaces = root.listFiles();
        if (spaces != null) {
            for (java.io.File s : spaces) {
                java.io.File dir = new java.io.File(s, fileId);
                if (dir.isDirectory()) return dir;
            }
        }
        // An unknown id gives a plain IOException here; the Drive client throws
        // GoogleJsonResponseException, an IOException subclass, with code 404.
        throw new IOException("File not found: " + fileId);
    }

    private static java.io.File content(java.io.File dir) throws IOException {
        java.io.File[] files = dir.listFiles();
        if (files == null || files.length != 1) throw new IOException("File not found: " + dir.getName());
        return files[0];
    }

    public static final class Builder {
        private final HttpRequestInitializer initializer;

        /**
         * The transport and JSON factory are ignored and nothing goes over the network; only the
         * credential's account name is used, and it picks the folder, or anonymous when there is
         * none.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        public Drive build() {
            String account = initializer instanceof GoogleAccountCredential
                    ? ((GoogleAccountCredential) initializer).getSelectedAccountName() : null;
            String dir = System.getProperty(DIR_PROPERTY,
                    new java.io.File(System.getProperty("java.io.tmpdir"), "drive-appdata").getPath());
            return new Drive(new java.io.File(dir, account == null ? "anonymous" : account));
        }
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Create create(File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String q;
            private String spaces = "drive";

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setSpaces(String spaces) {
                this.spaces = spaces;
                return this;
            }

            /** Every answer holds only id and name. */
            public List setFields(String fields) {
                return this;
            }

            public FileList execute() throws IOException {
                String name = null;
                if (q != null) {
                    Matcher m = NAME_QUERY.matcher(q);
                    // Only a query of the form name = '...' is understood; any other query, such
                    // as one joined with and, throws here, though the Drive API accepts such
                    // queries.
                    if (!m.matches()) throw new IOException("Invalid query: " + q);
                    name = m.group(1);
                }
                java.util.List<File> found = new ArrayList<>();
                for (String spaceName : spaces.split(",")) {
                    java.io.File[] dirs = space(spaceName.trim()).listFiles();
                    if (dirs == null) continue;
                    for (java.io.File dir : dirs) {
                        java.io.File[] files = dir.listFiles();
                        if (files == null || files.length != 1) continue;
                        if (name == null || name.equals(files[0].getName())) {
                            found.add(new File().setId(dir.getName()).setName(files[0].getName()));
                        }
                    }
                }
                return new FileList().setFiles(found);
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                try (InputStream in = new FileInputStream(content(fileDir(fileId)))) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
                }
            }
        }

        public class Create {
            private final File metadata;
            private final AbstractInputStreamContent content;

            Create(File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                java.util.List<String> parents = metadata.getParents();
                // The first parent is used as a folder name, so a parent of appDataFolder lands
                // where a list with spaces appDataFolder looks; in Drive, parents are folder IDs,
                // with appDataFolder as an alias.
                String spaceName = parents == null || parents.isEmpty() ? "drive" : parents.get(0);
                String id = UUID.randomUUID().toString().replace("-", "");
                java.io.File dir = new java.io.File(space(spaceName), id);
                if (!dir.mkdir()) throw new IOException("Cannot create " + dir);
                try (OutputStream out = new FileOutputStream(new java.io.File(dir, metadata.getName()))) {
                    content.writeTo(out);
                }
                return new File().setId(id).setName(metadata.getName()).setParents(parents);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                java.io.File dir = fileDir(fileId);
                java.io.File file = content(dir);
                if (!file.delete() || !dir.delete()) throw new IOException("Cannot delete " + fileId);
                return null;
            }
        }
    }
}
