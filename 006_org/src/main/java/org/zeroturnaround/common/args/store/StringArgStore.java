/*
 * Wraps a command-line string that is parsed once at construction into arguments with their
 * character spans and a separator. Lookups scan the parsed arguments in their original order and
 * rebuild each match through the target's fromString. preview works on a copy of the original
 * text: it cuts out every argument that any change matches, then prepends the additions, so the
 * stored string and parse never change.
 */
package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.parser.ArgsParser;

public class StringArgStore implements ITransientArgStore<String> {

	private final String original;
	private final ArgsParser.ParsedArgs parsed;
	private final ArgFormatter formatter;

	public StringArgStore(String original) {
		this(original, ArgFormatter.QUOTED, false);
	}

	public StringArgStore(String original, ArgFormatter formatter, boolean propertySupport) {
		this.original = original;
		this.formatter = formatter;
		this.parsed = ArgsParser.parse(original, propertySupport);
	}

	@Override
	public String preview(ArgChanges changes) {
		StringBuilder result = new StringBuilder(this.original);
		applyRemovals(changes, result);
		applyAdditions(changes, result);
		// Trimming removes whitespace that deletions leave at either end of the text.
		return result.toString().trim();
	}

	private void applyRemovals(ArgChanges changes, StringBuilder result) {
		List<IArgument> allChanges = changes.all();
		List<ArgsParser.ArgWithWhitespace> orderedRemovals = new ArrayList<ArgsParser.ArgWithWhitespace>();
		for (ArgsParser.ArgWithWhitespace exArg : this.parsed.args) {
			for (IArgument arg : allChanges) {
				// An existing argument is queued once if any change matches it, and break stops it
				// from being queued twice.
				if (arg.matches(exArg.value)) {
					orderedRemovals.add(exArg);
					break;
				}
			}
		}
		// Spans are deleted from the highest start downward, so earlier offsets stay valid;
		// deleting [0,5) first would shift a later span at [10,15) to [5,10).
		Collections.sort(orderedRemovals, (first, second) -> Integer.valueOf(second.start).compareTo(first.start));
		for (ArgsParser.ArgWithWhitespace removal : orderedRemovals) {
			result.delete(removal.start, removal.end);
		}
	}

	private void applyAdditions(ArgChanges changes, StringBuilder result) {
		// Each addition is inserted at index 0, so additions end up before the remaining text in
		// reverse list order; the separator is added only when the text is not empty.
		for (IArgument arg : changes.additions) {
			String rendered = arg.asString(this.formatter);
			if (result.length() > 0) {
				result.insert(0, this.parsed.separator);
			}
			result.insert(0, rendered);
		}
	}

	@Override
	public boolean contains(IArgument target) {
		return findFirst(target).isDefined();
	}

	@Override
	public Maybe<IArgument> findFirst(IArgument target) {
		for (ArgsParser.ArgWithWhitespace exArg : this.parsed.args) {
			if (target.matches(exArg.value)) {
				return Maybe.some(target.fromString(exArg.value));
			}
		}
		return Maybe.none();
	}

	@Override
	public List<IArgument> findAll(IArgument target) {
		List<IArgument> foundArgs = new ArrayList<IArgument>();
		for (ArgsParser.ArgWithWhitespace exArg : this.parsed.args) {
			if (target.matches(exArg.value)) {
				foundArgs.add(target.fromString(exArg.value));
			}
		}
		return foundArgs;
	}

	public String original() {
		return this.original;
	}
}
