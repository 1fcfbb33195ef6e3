package com.obvavik.base.serial;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Output recorded once, to be printed later in any output format, for example an object as it was
 * when a change was made. It is serializable so that it can be stored.
 */
public final class UniversalHolder implements Serializable {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * What was printed, in order.
   */
  private final List<Call> calls;

  private UniversalHolder(List<Call> calls) {
    this.calls = List.copyOf(calls);
  }

  /**
   * Prints again what was recorded.
   */
  public void print(OutputPrinter out) {
    for (Call call : this.calls) {
      call.replay(out);
    }
  }

  /**
   * One printer call: its kind, the name it was given and its value, if any.
   */
  private record Call(Kind kind, @Nullable String name, @Nullable Serializable value) implements Serializable {

    @SuppressWarnings("unchecked")
    void replay(OutputPrinter out) {
      String n = this.name == null ? "" : this.name;
      switch (this.kind) {
        case START_OBJECT -> out.startObject(n);
        case END_OBJECT -> out.endObject();
        case START_COLLECTION -> out.startCollection(n);
        case START_COLLECTION_JSON_ONLY -> out.startCollection(n, OutputPrinter.CollectionOption.JSON_ONLY);
        case END_COLLECTION -> out.endCollection();
        case FIELD -> {
          switch (this.value) {
            case Long l -> out.field(n, l.longValue());
            case Integer i -> out.field(n, i.intValue());
            case Boolean b -> out.field(n, b.booleanValue());
            case ArrayList<?> values -> out.field(n, (Collection<String>) values);
            case null, default -> out.field(n, String.valueOf(this.value));
          }
        }
      }
    }
  }

  private enum Kind {
    START_OBJECT, END_OBJECT, START_COLLECTION, START_COLLECTION_JSON_ONLY, END_COLLECTION, FIELD
  }

  /**
   * Records what is printed to it; {@link #build()} gives the holder.
   */
  public static final class Builder implements OutputPrinter {

    private final List<Call> calls = new ArrayList<>();

    public UniversalHolder build() {
      return new UniversalHolder(this.calls);
    }

    @Override
    public void startObject(String name) {
      this.calls.add(new Call(Kind.START_OBJECT, name, null));
    }

    @Override
    public void endObject() {
      this.calls.add(new Call(Kind.END_OBJECT, null, null));
    }

    @Override
    public void startCollection(String name) {
      this.calls.add(new Call(Kind.START_COLLECTION, name, null));
    }

    @Override
    public void startCollection(String name, CollectionOption option) {
      this.calls.add(new Call(Kind.START_COLLECTION_JSON_ONLY, name, null));
    }

    @Override
    public void endCollection() {
      this.calls.add(new Call(Kind.END_COLLECTION, null, null));
    }

    @Override
    public void field(String name, String value) {
      this.calls.add(new Call(Kind.FIELD, name, value));
    }

    @Override
    public void field(String name, long value) {
      this.calls.add(new Call(Kind.FIELD, name, value));
    }

    @Override
    public void field(String name, int value) {
      this.calls.add(new Call(Kind.FIELD, name, value));
    }

    @Override
    public void field(String name, boolean value) {
      this.calls.add(new Call(Kind.FIELD, name, value));
    }

    @Override
    public void field(String name, Collection<String> values) {
      this.calls.add(new Call(Kind.FIELD, name, new ArrayList<>(values)));
    }

    @Override
    public void flush() {
      // nothing to write out: all is recorded
    }
  }

}
