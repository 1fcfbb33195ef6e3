package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to DatabaseQuery but builds the query from clauses and can accept parameters.
 *
 */
public class PSQuery<T extends DBObject> {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSQuery.class);

  /**
   * The class being queried
   */
  private final Class<? extends DBObject> queryClass;

  /**
   * Ordering and result of this query
   */
  private @Nullable String ordering = null;
  private @Nullable String result  = null;

  /**
   * Clauses, parameter declarations and values, variables and sub queries
   */
  private @Nullable List<String> queryClauses = null;
  private @Nullable List<String> paramDeclarations = null;
  private @Nullable List<String> variables = null;
  private @Nullable Map<String, Object> params = null;
  private @Nullable Map<String, PSQuery<? extends DBObject>> subqueries = null;
  private @Nullable Map<PSQuery<? extends DBObject>, String> candidates = null;

  private final Database db;

  // Pagination
  private int pageSize = -1;

  private boolean pagePlusOne = false;

  private int page = 1;

  /**
   * query is constructed with a predicate of any kind.
   * <b>Note:</b> order of predicate is important,
   * as the clause defined in the predicate is the last one in the query.
   *
   * @param cl the class being queried
   * @param clause matching clause
   * @param pred predicate object
   */
  public PSQuery(Class<? extends DBObject> cl, String clause, Object pred) {
    // The predicate is typed Object, so its type is only checked here, at run time.
    if (!(pred instanceof Predicate)) {
      throw new IllegalArgumentException("Predicate must be an instance of com.obvavik.db.Predicate class");
    }
    this.queryClass = cl;
    this.params = new HashMap<>();
    Predicate predicate = (Predicate) pred;
    this.db = predicate.getDatabase();
    // The given clause comes first and the predicate's clause second; getQueryString joins them
    // with &&.
    this.addClause(clause);
    this.addClause(predicate.getClause());
    this.setResult(predicate.getResult());
    // The predicate's default page size of -1 leaves this query unpaged.
    this.setPaging(predicate.getPage(), predicate.getPageSize());
    this.setOrdering(predicate.getOrdering());
    this.addParameters(predicate.getParameters());
    // addSubQueries below declares each subquery variable through addVariable, so those names also
    // need the "Type name" form.
    this.addVariables(predicate.getVariables());
    // add first level of Subqueries
    this.addSubQueries(predicate);
  }

  /**
   * Constructor for this PSQuery.
   *
   * @param cl the class of the result
   * @param db the database object
   */
  public PSQuery(Class<? extends DBObject> cl, Database db){
    this.queryClass = cl;
    this.db = db;
    // params is created in both constructors, so addParameter can always put into it.
    this.params = new HashMap<>();
  }

  /**
   * Class this query is built for.
   * @return the class of the result
   */
  public Class<? extends DBObject> getQueryClass() {
    return this.queryClass;
  }

  /**
   * @param page Page
   * @param pagesize Number of items to show on a page
   */
  public void setPaging(int page, int pagesize) {
    this.page = page;
    this.pageSize = pagesize;
  }

  /**
   * @param page Page
   * @param pagesize Number of items to show on a page
   * @param plusone Whether to plus 1
   */
  public void setPaging(int page, int pagesize, boolean plusone) {
    this.page = page;
    this.pageSize = pagesize;
    this.pagePlusOne = plusone;
  }

  /**
   * @return page size
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * @return Page
   */
  public final int getPage() {
    return this.page;
  }

  /**
   * Set ordering. null value cancels ordering.
   * @param ordering Ordering
   */
  public void setOrdering(@Nullable String ordering) {
    this.ordering = ordering;
  }

  /**
   * @param result Result
   */
  public void setResult(@Nullable String result) {
    this.result = result;
  }

  /**
   * Add a partial query to the query.
   *
   * @param clause The clause to add
   */
  public void addClause(@Nullable String clause) {
    // Null and empty clauses are skipped so they never produce "()" in the filter.
    if (clause != null && !clause.isEmpty()) {
      if (this.queryClauses == null) this.queryClauses = new ArrayList<>();
      this.queryClauses.add(clause);
    }
  }

  /**
   * Declare variables to the sub query
   * @param variables Variables
   */
  public void addVariables(@Nullable List<String> variables) {
    if (variables == null) return;
    for (String variable : variables)
      this.addVariable(variable);
  }

  /**
   * Declare a variable to the sub query
   * @param variable Variable
   */
  public void addVariable(String variable) {
    if (this.variables == null) this.variables = new ArrayList<>();
    // A declaration needs a type and a name separated by a space, e.g. "Mimetype mt".
    if (variable.indexOf(" ") == -1) throw new IllegalArgumentException(variable + " is not a valid variable.");
    this.variables.add(variable);
  }

  /**
   * Add a set of parameters to the sub query
   * @param parameters Parameters
   */
  public void addParameters(@Nullable Map<String, Object> parameters) {
    if (parameters == null) return;
    for (Map.Entry<String, Object> entry : parameters.entrySet())
      this.addParameter(entry.getKey(), entry.getValue());
  }

  /**
   * Add a parameter to the sub query
   * @param declaration Declaration
   * @param value Value
   */
  public void addParameter(@Nullable String declaration, @Nullable Object value) {
    if (declaration == null) return;
    if (this.paramDeclarations == null) this.paramDeclarations = new ArrayList<>();
    if (declaration.indexOf(" ") == -1) throw new IllegalArgumentException(declaration + " is not a valid parameter declaration.");
    this.paramDeclarations.add(declaration);
    // The second token is the name the value is bound to: "String pOwner" maps pOwner to the
    // value.
    String[] paramDetails = declaration.split(" ");
    this.params.put(paramDetails[1], value);
  }

  /**
   * @param subquery Subquery to add
   * @param variable Variable
   */
  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    addSubQuery(subquery, variable, null);
  }

  /**
   * @param subquery Subquery to add
   * @param variable Variable
   * @param candidate Candidate
   */
  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, @Nullable String candidate) {
    if (this.subqueries == null) this.subqueries = new HashMap<>();
    // The map holds one subquery per variable, and the variable declaration is also added to this
    // query.
    this.subqueries.put(variable, subquery);
    this.addVariable(variable);
    if (candidate != null) {
      if (this.candidates == null) this.candidates = new HashMap<>();
      // Candidates are keyed by the subquery instance; PSQuery does not override equals, so
      // lookups match by identity.
      this.candidates.put(subquery, candidate);
    }
  }

  /**
   * Execute the query and returns a list or all DBObjects based on this query
   * @return List of objects
   * @throws QueryFailedException if the query fails
   */
  @SuppressWarnings("unchecked")
  public List<T> execute() throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<?> q = null;
    try {
      q = toQuery();
      // The results are copied before the finally block runs closeAll(), which invalidates the
      // collection the query returned.
      return new ArrayList<>((Collection<T>)q.executeWithMap(getParameters()));
    } catch (JDOException ex) {
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      long after  = System.currentTimeMillis();
      long diff = after - before;
      // Slow queries are logged with the calling frame once they exceed DatabaseQuery.profiling
      // milliseconds.
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement current = st.length > 2 ? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query {} ---> {}ms.", current, diff);
      }
    }
  }

  /**
   * Execute query and return count.
   *
   * After is called, ordering is set to null.
   *
   * @return a count of the query result
   * @throws QueryFailedException if the query fails
   */
  public Long executeCount() throws QueryFailedException {
    long before = System.currentTimeMillis();
    if (this.result == null) {
      // E.g. null becomes COUNT(this), "owner" becomes COUNT(owner), and "count(x)" is left as is.
      // These changes and the dropped ordering stay on this object, so a later execute() also
      // returns the count.
      this.result = "COUNT(this)";
    } else if (!this.result.toLowerCase().startsWith("count")) {
      this.result = "COUNT("+this.result+")";
    }
    this.ordering = null;
    Query<?> q = null;
    try {
      q = toQuery();
      // JDOQL returns an aggregate-only result as a single Long, not as a list.
      return (Long) q.executeWithMap(this.getParameters());
    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage(), ex);
    } finally {
      if (q != null) q.closeAll();
      long after  = System.currentTimeMillis();
      long diff = after - before;
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement current = st.length > 2 ? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query {} ---> {}ms.", current, diff);
      }
    }
  }

  /**
   * Convert this object into a JDO Query object.
   * The query returned is not closed (caller needs to ensure q.closeAll() is called)
   *
   * @return a query object from this instance
   */
  public Query toQuery() {
    Query q = this.db.getPersistenceManager().newQuery(this.queryClass, getQueryString());
    q.declareVariables(getVariablesDeclaration());
    q.declareParameters(getParametersDeclaration());
    if (this.ordering != null) q.setOrdering(this.ordering);
    if (this.result != null) q.setResult(this.result);

    // add sub queries
    if (this.subqueries != null && !this.subqueries.isEmpty()) {
      for (String variable : this.subqueries.keySet()) {
        PSQuery<? extends DBObject> pq = this.subqueries.get(variable);
        String candidate = this.candidates == null ? null : this.candidates.get(pq);
        // Each subquery is built recursively with its own parameters; the candidate, when set, is
        // passed as its candidate collection expression.
        q.addSubquery(pq.toQuery(), variable, candidate, pq.getParameters());
      }
    }

    // paging
    if (this.pageSize != -1) {
      DatabaseQuery.setPaging(q, this.page, this.pageSize, this.pagePlusOne);
    }

    return q;
  }

  /**
   * @return the parameters
   */
  public @Nullable Map<String, Object> getParameters() {
    return this.params;
  }

  ////////////////// Private methods /////////////////

  /**
   * Add the 1st level sub queries of the given predicate.
   * <p>
   * <b>Please note:</b> this method should only be called with instantiation of new object.
   *
   * @param pred the predicate containing sub queries
   */
  private void addSubQueries(Predicate pred) {
    Map<String, PSQuery<? extends DBObject>> subQueries = pred.getSubQueries();
    if (subQueries == null) return;
    for (Map.Entry<String, PSQuery<? extends DBObject>> entry: subQueries.entrySet()) {
      String variable = entry.getKey();
      PSQuery<? extends DBObject> query = entry.getValue();
      this.addSubQuery(query, variable, pred.getCandidate(query));
    }
  }

  /**
   * Returns the string representing the query from the buffer.
   * Example: <code>(owner == pOwner) && (mimetype.mimeType == 'text/xml')</code>
   *
   * @return the actual query string
   */
  private String getQueryString() {
    StringBuilder queryString = new StringBuilder();
    if (this.queryClauses != null) {
      for (Iterator<String> iterator = this.queryClauses.iterator(); iterator.hasNext(); ) {
        String clause = iterator.next();
        // A clause with no space is treated as a boolean field: "active" becomes "(active ==
        // true)".
        if (clause.indexOf(' ') == -1) {
          clause += " == true";
        }
        // E.g. ["owner == pOwner", "active"] gives "(owner == pOwner) && (active == true)"; no
        // clauses give an empty filter.
        queryString.append("(").append(clause).append(")");
        if (iterator.hasNext()) {
          queryString.append(" && ");
        }
      }
    }
    return queryString.toString();
  }

  /**
   * Returns the string listing the variables from the map.
   * Example: <code>Mimetype mimetype; Mimetype mt</code>
   *
   * @return the declared variables
   */
  private String getVariablesDeclaration() {
    StringBuilder variablesString = new StringBuilder();
    if (this.variables != null) {
      for (Iterator<String> iterator = this.variables.iterator(); iterator.hasNext();) {
        variablesString.append(iterator.next());
        if (iterator.hasNext()) {
          // JDOQL separates variable declarations with semicolons but parameter declarations with
          // commas.
          variablesString.append("; ");
        }
      }
    }
    return variablesString.toString();
  }

  /**
   * Returns the string listing the parameters from the map.
   *
   * @return the declared parameters
   */
  private String getParametersDeclaration() {
    StringBuilder parametersString = new StringBuilder();
    if (this.paramDeclarations != null) {
      for (Iterator<String> iterator = this.paramDeclarations.iterator(); iterator.hasNext();) {
        parametersString.append(iterator.next());
        if (iterator.hasNext()) {
          parametersString.append(", ");
        }
      }
    }
    return parametersString.toString();
  }

}
