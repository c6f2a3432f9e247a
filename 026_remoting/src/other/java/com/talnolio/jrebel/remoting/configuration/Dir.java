package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.util.List;

public class Dir {
	public String dirPath;
	public PathPattern pattern;
	
	/**
	 * Returns the path relative to the parent Directory.
	 * <p>
	 * If the returned path is <code>null</code> then the path was excluded.
	 * <p>
	 * The rules of matching are as follows:
	 * <ol>
	 * <li>If the path starts with
	 * <var>dirPath</var> and path suffix does not match the <var>pattern</var>,
	 * the path is <strong>not directly</strong> considered a part of this <var>Dir</var> and can
	 * therefore be considered part of the parent-parent directory if there
	 * is any.</li>
	 * 
	 * <li>If the path starts with
	 * <var>dirPath</var> and path suffix matches the <var>pattern</var>, the
	 * path is considered a part of this <var>Dir</var> and is <strong>not</strong> considered
	 * part of parent-parent <var>Dir</var> if there is any.</li>
	 * 
	 * <li>If the path starts with <code>/</code> then <code>/</code> is trimmed
	 * from the front.</li>
	 * 
	 * </ol>
	 * <p>
	 * For example, let's assume we have three Dirs each containing same file
	 * <code>xxx/abc.txt</code>:
	 * <ol>
	 * <li> Dir{/: Directory containing the 'xxx' directory;pattern: **\*.txt}
	 * <li> Dir{/xxx/yyy/: Directory containing the 'abc.txt' file;pattern: *}
	 * <li> Dir{/xxx/: Directory containing the 'yyy' directory;pattern: yyy/abc.txt}
	 * </ol>
	 * In this case, xxx/abc.txt only belongs to the Dir #3, because Dir #2
	 * contains a <var>pattern</var> that it should not consider and therefore
	 * does not belong to Dir #2. Dir #1 obviously includes all *.txt files so
	 * it is <b>not directly</b> a part of it but it is included in the Dir #1.
	 * <p>
	 * Overlapping and recursive overlapping files do occur quite often and it
	 * does not mean they have a setup that's wrong. As an example, here are
	 * overlapping directories within the project itself:
	 * <ol>
	 * <li>$MAIN_SRC -&gt; $MAIN_OUT mapping includes file
	 * <code>test/X.java</code> (since its in test package).</li>
	 * <li>$TEST_SRC -&gt; $TEST_OUT mapping includes file
	 * <code>test/X.java</code> (since its in test package).</li>
	 * </ol>
	 * So we would have mapping <code>test/X.java -&gt; $MAIN_OUT/test/X.java</code> and
	 * <code>test/X.java -&gt;  $TEST_OUT/test/X.java</code>. Of course only one file can be updated 
	 * to server side so only the last Dir would be updated; it's up to user to 
	 * configure his project properly because obviously multiple Dirs 
	 * can contain same source code files.
	 * <p>
	 * In order to avoid ambiguity, in the above example the first Dir would
	 * try to exclude the 'yyy' directory since Dir #2 does contain it. This
	 * would cause problems with a call such as
	 * matchPath(&quot;xxx/yyy/xyz.txt&quot;, alternatives), because the path
	 * would start with Dir #2's path (i.e /xxx/yyy/) and the path would therefore not
	 * be considered an inner path (since it is not a direct inner path) in any
	 * <var>Dir</var> and no results would be returned. There is a solution, namely make sure that
	 * the list of parameter <var>alternatives</var> does not contain <var>Dir</var>s that 
	 * have already served their purpose.
	 * 
	 * @param path
	 *            the path to the resource
	 * @param alternatives
	 *            the list of <var>Dir</var>s to exclude
	 * @return the path relative to this directory or <code>null</code> if the
	 *         path is not relative if the path is
	 *         excluded by any of the <var>alternatives</var>
	 */
	public String matchPath(String path, List<Dir> alternatives) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		
		for (Dir d : alternatives) {
			if (path.startsWith(d.dirPath)) {
				return null; // path is excluded
			}
		}
		return matchPath(path);
	}
	
	/**
	 * Returns the path relative to the parent Directory.
	 * <p>
	 * If the returned path is <code>null</code> then the path was excluded.
	 * <p>
	 * The rules of matching are as follows:
	 * <ol>
	 * <li>If the path starts with
	 * <var>dirPath</var> and path suffix does not match the <var>pattern</var>,
	 * the path is <strong>not directly</strong> considered a part of this <var>Dir</var> and can
	 * therefore be considered part of the parent-parent directory if there
	 * is any.</li>
	 * 
	 * <li>If the path starts with
	 * <var>dirPath</var> and path suffix matches the <var>pattern</var>, the
	 * path is considered a part of this <var>Dir</var> and is <strong>not</strong> considered
	 * part of parent-parent <var>Dir</var> if there is any.</li>
	 * 
	 * <li>If the path starts with <code>/</code> then <code>/</code> is trimmed
	 * from the front.</li>
	 * 
	 * </ol>
	 * <p>
	 * For example, let's assume we have three Dirs each containing same file
	 * <code>xxx/abc.txt</code>:
	 * <ol>
	 * <li> Dir{/: Directory containing the 'xxx' directory;pattern: **\*.txt}
	 * <li> Dir{/xxx/yyy/: Directory containing the 'abc.txt' file;pattern: *}
	 * <li> Dir{/xxx/: Directory containing the 'yyy' directory;pattern: yyy/abc.txt}
	 * </ol>
	 * In this case, xxx/abc.txt only belongs to the Dir #3, because Dir #2
	 * contains a <var>pattern</var> that it should not consider and therefore
	 * does not belong to Dir #2. Dir #1 obviously includes all *.txt files so
	 * it is <b>not directly</b> a part of it but it is included in the Dir #1.
	 * <p>
	 * Overlapping and recursive overlapping files do occur quite often and it
	 * does not mean they have a setup that's wrong. As an example, here are
	 * overlapping directories within the project itself:
	 * <ol>
	 * <li>$MAIN_SRC -&gt; $MAIN_OUT mapping includes file
	 * <code>test/X.java</code> (since its in test package).</li>
	 * <li>$TEST_SRC -&gt; $TEST_OUT mapping includes file
	 * <code>test/X.java</code> (since its in test package).</li>
	 * </ol>
	 * So we would have mapping <code>test/X.java -&gt;  $MAIN_OUT/test/X.java</code> and
	 * <code>test/X.java -&gt;  $TEST_OUT/test/X.java</code>. Of course only one file can be updated 
	 * to server side so only the last Dir would be updated; it's up to user to 
	 * configure his project properly because obviously multiple Dirs 
	 * can contain same source code files.
	 * 
	 * @param path
	 *            the path to the resource
	 * @return the path relative to this directory or <code>null</code> if the
	 *         path is not within this directory or does not match the
	 *         <var>pattern</var>
	 */
	public String matchPath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		
		if (path.startsWith(dirPath)) {
			String remotePath = path.substring(dirPath.length());
			
			if (remotePath.startsWith("/")) {
				remotePath = remotePath.substring(1);
			}
			
			if (pattern.match(remotePath)) {
				return remotePath;
			}
		}
		return null;
	}

	public String toString() { 
		return " #Dir{dirPath: " + dirPath + ",pattern: " + pattern + "} ";
	}
}
