package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the documents to embed: the PSML documents of the groups of the AI projects (the URIs in
 * their group folders, whose files are in the document folder), and the help articles; then, once,
 * the embedded documents it no longer finds.
 */
public final class DocumentScanner implements EmbeddableScanner<Embeddable> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentScanner.class);

  private static final String PSML = "application/vnd.obvavik.psml+xml";

  private final AIConfig config;

  /**
   * @param config the configuration giving the projects and the document folder
   */
  public DocumentScanner(AIConfig config) {
    this.config = config;
  }

  @Override
  public List<Embeddable> scan() throws EmbeddingException {
    File folder = this.config.getDocumentFolder();
    List<Embeddable> docs = new ArrayList<>();
    Set<Long> found = new HashSet<>();
    try (Database db = Database.open()) {
      for (String project : this.config.getProjects().names()) {
        // the project and the groups whose owner directory is the project, deepest folder first: a
        // document belongs to the group of the closest folder holding it
        List<GroupURI> folders = new ArrayList<>(DatabaseQuery.list(db, GroupURI.class,
            "group.name == p || group.ownerDirectory == p", "String p", project));
        folders.sort(Comparator.comparingInt((GroupURI g) -> g.getURI() == null ? 0 : g.getURI().getPath().length()).reversed());
        for (GroupURI groupFolder : folders) {
          Group group = groupFolder.getGroup();
          URI folderURI = groupFolder.getURI();
          if (group == null || folderURI == null) continue;
          String path = folderURI.getPath();
          String prefix = path.endsWith("/") ? path : path + "/";
          for (URI uri : DatabaseQuery.list(db, URI.class, "path.startsWith(f) && type == t && folder == false",
              "String f, String t", prefix, PSML)) {
            if (!found.add(uri.getId())) continue;
            try {
              docs.add(new PSMLDocumentReference(uri.getPath(), uri.getId(), group.getId(), group.getName(),
                  uri.getDisplayTitle(), InternalURIFetcher.toDocumentFile(uri)));
            } catch (URIException ex) {
              LOGGER.warn("Skipping document {}: {}", uri.getId(), ex.getMessage());
            }
          }
        }
      }
    } catch (DatabaseException ex) {
      throw new EmbeddingException("Unable to list the documents of the AI projects", ex);
    }
    Path help = new File(folder, "help").toPath();
    if (Files.isDirectory(help)) {
      try (Stream<Path> files = Files.walk(help)) {
        files.filter(f -> f.toString().endsWith(".psml")).forEach(f -> docs.add(new HelpArticleReference(
            "/" + folder.toPath().relativize(f).toString().replace('\\', '/'), f.toFile())));
      } catch (IOException ex) {
        throw new EmbeddingException("Unable to list the help articles", ex);
      }
    }
    // each document still embedded that is no longer found, as one that resolves to nothing (a
    // help article's file is gone) so that its chunks are removed
    Set<String> keys = new HashSet<>();
    for (Embeddable doc : docs) keys.add(doc.getKey());
    for (Embeddable doc : EmbeddingRuntime.getInstance().manifestStore().embedded()) {
      if (keys.contains(doc.getKey())) continue;
      docs.add(doc instanceof PSMLDocumentReference d ? new PSMLDocumentReference(d.getPath(), d.getUriid(),
          d.getGroupid(), d.getGroupName(), d.getDocumentTitle(), null) : doc);
    }
    return docs;
  }
}
