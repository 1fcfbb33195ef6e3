package com.obvavik.ai.config;

import com.obvavik.base.rule.InternalURIFetcher;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration of the AI features, read from the <code>ai.properties</code> file of the
 * configuration folder (<code>WEB-INF/config</code>).
 *
 * <p>Settings: <code>enabled</code> (true or false), <code>projects</code> (comma-separated
 * project names whose groups are embedded and get the chat), <code>model</code>
 * (class of the in-process langchain4j embedding model), <code>schedule</code> (seconds between
 * two scans) and <code>threads</code> (embedding threads).
 */
public final class AIConfig {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIConfig.class);

  /** The name of the settings file in the configuration folder. */
  public static final String FILENAME = "ai.properties";

  /** The embedding model used when none is set: all-MiniLM-L6-v2, run in process. */
  private static final String DEFAULT_MODEL =
      "dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel";

  /** Disabled until loaded. */
  private static volatile AIConfig instance = new AIConfig(new Properties());

  private final boolean enabled;

  private final Projects projects;

  private final String model;

  private final long schedule;

  private final int threads;

  private AIConfig(Properties p) {
    this.enabled = Boolean.parseBoolean(p.getProperty("enabled", "false").trim());
    this.projects = new Projects(Arrays.stream(p.getProperty("projects", "").split(","))
        .map(String::trim).filter(s -> !s.isEmpty()).toList());
    this.model = p.getProperty("model", DEFAULT_MODEL).trim();
    this.schedule = Long.parseLong(p.getProperty("schedule", "3600").trim());
    this.threads = Integer.parseInt(p.getProperty("threads", "1").trim());
  }

  /**
   * Loads the configuration from the configuration folder the settings point at and makes it the
   * current one.
   *
   * @param context the servlet context of the application
   *
   * @return the loaded configuration
   */
  public static AIConfig load(ServletContext context) {
    Properties p = new Properties();
    File file = new File(Settings.getConfigFolder(), FILENAME);
    if (file.exists()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        p.load(in);
      } catch (IOException ex) {
        LOGGER.error("Unable to load AI settings {}", file, ex);
      }
    }
    AIConfig config = new AIConfig(p);
    LOGGER.info("AI {}", config.enabled ? "enabled for " + config.projects.names() : "disabled");
    instance = config;
    return config;
  }

  /**
   * @return the current configuration (disabled until loaded).
   */
  public static AIConfig getInstance() {
    return instance;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * @return the projects the AI features apply to.
   */
  public Projects getProjects() {
    return this.projects;
  }

  /**
   * @return the folder of the documents' files (see {@link InternalURIFetcher#toDocumentFile}); the
   *         help articles are in its "help" folder.
   */
  public File getDocumentFolder() {
    return InternalURIFetcher.getDocumentFolder();
  }

  /**
   * @return the class name of the embedding model.
   */
  public String getModel() {
    return this.model;
  }

  /**
   * @return the number of seconds between two scans of the documents.
   */
  public long getSchedule() {
    return this.schedule;
  }

  /**
   * @return the number of embedding threads.
   */
  public int getThreads() {
    return this.threads;
  }

  /**
   * The names of the projects the AI features apply to.
   *
   * @param names the project names
   */
  public record Projects(List<String> names) {

    /**
     * @param name the name of a project (or the owner directory of a group)
     *
     * @return <code>true</code> if the name is one of the projects
     */
    public boolean includes(@Nullable String name) {
      return name != null && this.names.contains(name);
    }
  }
}
