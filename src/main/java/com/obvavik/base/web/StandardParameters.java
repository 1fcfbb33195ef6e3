package com.obvavik.base.web;

import com.obvavik.base.generator.Parameter;
import com.obvavik.base.generator.ParameterValidator;

import org.jspecify.annotations.Nullable;

/**
 * Lists the request parameter names used by the web services. Each constant reports through
 * getName the name expected in the URL, and checks values through isValid. Constants without an
 * argument use their own enum name; constants with a string map to a name a Java identifier cannot
 * hold, such as a hyphenated name or a keyword. The validator constructors attach a
 * ParameterValidator, but no constant here passes one, so isValid currently accepts every value
 * for every constant.
 */
public enum StandardParameters implements Parameter {
  accept, 
  access, 
  /**
   * Hyphens are not legal in identifiers, so underscores stand in: access_token_max_age is read
   * from the URL as access-token-max-age, and every constant given a hyphenated string follows the
   * same pattern.
   */
  access_token_max_age("access-token-max-age"), 
  action, 
  addmember, 
  admin, 
  after, 
  afterfragment, 
  aliasname, 
  allfragments, 
  allgroups, 
  allprojects, 
  allurls, 
  app,
  archived,
  assignedafter,
  assignedbefore,
  assignedto,
  astask,
  attachedto,
  attachmentgroup,
  attachments,
  authenticator,
  author,
  authoremail,
  authorname,
  auto_activate("auto-activate"), 
  process_publication("process-publication"), 
  before, 
  beforefragment, 
  binary_metadata_only("binary-metadata-only"),
  body,
  clear,
  clear_cache("clear-cache"),
  clear_cache_warning("clear-cache-warning"),
  /**
   * The string equals the constant name, so this behaves exactly like a constant declared without
   * an argument.
   */
  client("client"),
  client_identifier("client-identifier"), 
  client_secret("client-secret"), 
  client_uri("client-uri"), 
  code,
  comment_groups("comment-groups"),
  commenting,
  comments,
  common,
  compare,
  compareid,
  content,
  contents,
  contentrole,
  contenttype,
  context,
  countonly,
  created,
  createdafter,
  createdbefore,
  createdocuments,
  createpersonal,
  createxrefs,
  current_password("current-password"),
  date,
  datetime,
  days,
  /**
   * default, for and public are Java keywords, so a trailing underscore makes them legal
   * identifiers and the string restores the URL name; default_ answers to default.
   */
  default_("default"),
  defaultfield,
  defaultnotify,
  defaultrole,
  deleted,
  deleteoriginal,
  deregister,
  description,
  destination_guri("destination-guri"), 
  destination_uri("destination-uri"),
  detailstype,
  diffx,
  disabled,
  discussionsize,
  displayarchived,
  docid,
  document_extension("document-extension"),
  document_type("document-type"), 
  documentid,
  documenttoc,
  documenttype,
  download_working("download-working"),
  data, 
  draft, 
  due, 
  dueafter,
  duebefore,
  duplicates,
  editgroups,
  editid,
  editurls,
  email,
  emaildomain,
  email_attachments("email-attachments"),
  emails,
  end_editid("end-editid"),
  events, 
  exclude, 
  excludes, 
  extendedmember,
  extension,
  external,
  facets,
  facetsize,
  fail_on_error("fail-on-error"),
  failed,
  failuresonly,
  flexiblefacets,
  field,
  fields,
  fieldsize,
  filename,
  filters,
  firstname,
  folder,
  followtypes,
  for_("for"), 
  force_email_change("force-email-change"),
  force_register("force-register"),
  format, 
  forward, 
  /**
   * forward_depth and forwarddepth are separate constants that each read only their own URL name,
   * forward-depth or forwarddepth; reverse_depth and reversedepth, and include_types and
   * includetypes, are split the same way.
   */
  forward_depth("forward-depth"),
  forwarddepth,
  fragment, 
  fragment_type("fragment-type"), 
  fragmentprefix,
  from,
  grant_type("grant-type"), 
  group,
  groupid,
  groups,
  guri, 
  help,
  host,
  hostname,
  hosturl,
  html,
  id,
  identifier,
  ids,
  ignore_group("ignore-group"),
  image_metadata_only("image-metadata-only"),
  include, 
  include_descendants("include-descendants"),
  include_info("include-info"), 
  include_types("include-types"), 
  includedraft,
  includes,
  includetypes,
  index,
  independent,
  inherited,
  insecuressl,
  interpublication_xrefs("interpublication-xrefs"),
  intermediates,
  internal,
  interval,
  invitation, 
  jobid,
  key, 
  label, 
  labels,
  lastmodified,
  listed,
  load_alternates("load-alternates"),
  load_images("load-images"),
  loadall,
  loadconfigs,
  loadparas,
  location,
  log_level("log-level"), 
  markdown,
  max,
  max_terms("max-terms"), 
  media,
  mediatype,
  member,
  member_id("member-id"),
  member_password("member-password"),
  member_role("member-role"),
  member_username("member-username"),
  members,
  message,
  metadata_only("metadata-only"), 
  metadata_properties("metadata-properties"),
  method,
  methods,
  mfgid,
  mode,
  model,
  moderated,
  moderation,
  modifiedafter,
  movereplies,
  name, 
  nameprefix,
  new_name("new-name"),
  newcontent,
  /**
   * As with client, the string matches the constant name.
   */
  newclient("newclient"),
  newproperties,
  newvalue,
  note,
  note_labels("note-labels"),
  note_title("note-title"),
  notification,
  notification_content("notification-content"),
  notification_groups("notification-groups"),
  notification_labels("notification-labels"),
  notification_subject("notification-subject"),
  notify, 
  notify_async("notify-async"), 
  object,
  oldcontent,
  oldvalue,
  on_vacation("on-vacation"),
  original,
  original_docid("original-docid"),
  output,
  overwrite,
  overwrite_properties("overwrite-properties"),
  owned,
  owner,
  pack,
  page,
  pageid,
  pagesize,
  parentfolder,
  parenturl,
  password_email("password-email"),
  path,
  paths,
  permissions,
  personal_group("personal-group"), 
  port,
  position,
  predicate,
  prefix,
  prefix_only("prefix-only"),
  preview, 
  priorities,
  priority,
  project,
  projectname,
  projects,
  prompt,
  properties,
  publication,
  publicationid,
  publicationtype,
  public_("public"),
  question,
  questionoperator,
  questionfields,
  ranges,
  recipients,
  redirect_uri("redirect-uri"),
  refresh_publisher("refresh-publisher"), 
  refresh_token_max_age("refresh-token-max-age"), 
  register, 
  registration, 
  relatedurl, 
  relationship,
  release,
  reload,
  removexrefs,
  reply,
  reset,
  resolve_images("resolve-images"), 
  resolve,
  restart_email("restart-email"),
  results,
  resultsize,
  returngroups,
  reverse,
  /**
   * Like the forward pair, reverse-depth and reversedepth reach the service as two distinct
   * parameters.
   */
  reverse_depth("reverse-depth"),
  reversedepth,
  role,
  rootonly,
  schema,
  scheme,
  scope,
  searchgroups,
  section,
  self,
  send_email("send-email"), 
  server,
  shared,
  sharing,
  shortname,
  since,
  single_day("single-day"), 
  size,
  sortfields,
  source, 
  stacktraces,
  start_editid("start-editid"),
  start_thread("start-thread"),
  status,
  statuses,
  subgroup,
  subgroups, 
  subject, 
  suggestsize,
  summary,
  surname,
  syncfolder,
  synonyms,
  target,
  task, 
  tasksize,
  template,
  term,
  text,
  thread,
  threadid,
  threadtime,
  ticket,
  time,
  timezone,
  title,
  titleprefix,
  to,
  token,
  tokenid,
  token_type("token-type"), 
  transclude,
  transformation,
  translate,
  type,
  types,
  updatetype,
  uploadid,
  uri,
  uriid,
  uris,
  url,
  urls,
  urls_only("urls-only"),
  urltype,
  use_default("use-default"),
  username,
  usernames,
  validate,
  variation,
  version,
  versionid,
  virtual,
  visibility,
  webhook,
  webhook_secret("webhook-secret"),
  welcome_email("welcome-email"),
  with,
  workflow_contenttype("workflow-contenttype"),
  workflow_labels("workflow-labels"),
  workflow_notify("workflow-notify"),
  xl,
  xlink,
  xlinkid,
  xmlspec,
  xref_types("xref-types"),
  xrefsize,
  /**
   * The constants are mostly but not strictly alphabetical (data and process_publication sit out
   * of order), so search the whole list before adding one; a new constant whose name or string
   * matches an existing URL name would give two constants for the same parameter.
   */
  zones;
  

  /**
   * The name of the parameter in the URL
   */
  private final String urlName;

  /**
   * Optional validator for the values of the parameter
   */
  private final @Nullable ParameterValidator validator;

  /** 
   * Constructs a parameter for the enum.
   */
  StandardParameters() {
    // name() returns the declared identifier, so accept is read from the URL as accept.
    this.urlName = name();
    this.validator = null;
  }
  
  /**
   * Constructs a parameter that is expected 
   * with a different name in the URL.
   * 
   * @param name    the name expected in the URL
   */
  StandardParameters(String name) {
    // Used by every constant declared with a string; the enum name then serves only inside Java
    // code.
    this.urlName = name;
    this.validator = null;
  }
  
  /**
   * Constructs a parameter that must respect the validator rules.
   * 
   * @param validator the validation rules
   */
  StandardParameters(ParameterValidator validator) {
    // Keeps the enum name as the URL name while adding value checks through the validator.
    this.urlName = name();
    this.validator = validator;
  }
  
  /**
   * Constructs a parameter that must respect the validator rules.
   * 
   * @param name      the name expected in the URL
   * @param validator the validation rules
   */
  StandardParameters(String name, ParameterValidator validator) {
    this.urlName = name;
    this.validator = validator;
  }

  @Override
  public String getName() {
    // Requests must be read with this value rather than name(), because the two differ for
    // hyphenated and keyword constants.
    return this.urlName;
  }

  @Override
  public boolean isValid(String value) {
    // A null validator accepts any value, including an empty string; otherwise the result comes
    // entirely from the validator.
    if (this.validator == null) return true;
    return this.validator.isValid(value);
  }

}
