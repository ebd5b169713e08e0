/*
 * Renders a template file against JSON data. render gets the template text from the loader,
 * parseTemplate turns it into a node tree, and that tree appends output to a StringBuilder.
 * Parsing scans for <tpl:...> tags and {name} placeholders and makes the text between them into
 * text nodes. Nodes that collect become the current parent until their closing tag, and
 * else/elseif become branches of the enclosing if node. parseValue turns attribute strings into
 * Expression objects: literals, quoted strings, variables, or left-to-right chains of operators
 * and pipe filters. Parsed trees are stored per file name in templateCache but are read back only
 * when cacheEnabled is set.
 */
package cn.fensadex.common;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/*
 * 模板引擎：解析 <tpl:...> 标签与 {变量}，并结合 JSON 数据输出文本。
 */

public class TemplateEngine {

  /**
   * Source of template text; render returns null while this is unset.
   */
  private TemplateLoader loader;
  /**
   * Gates only reading from templateCache; render stores every successfully parsed tree regardless
   * of this flag.
   */
  private boolean cacheEnabled = false;
  /**
   * Parsed trees keyed by the file name passed to render; a failed parse is never stored, so it is
   * retried on each call.
   */
  private final HashMap<String, TemplateNode> templateCache = new HashMap<String, TemplateNode>();

  /**
   * Reads name=value pairs from pos up to '>' into attrs, clearing it first. Values may be
   * single-quoted, double-quoted or bare up to whitespace, '>' or '/>'. A name without '=' is not
   * stored.
   * Returns the index just past '>'.
   */
  private int parseAttributes(char[] data, int pos, HashMap<String, String> attrs) {
    int p, q;
    String name;
    char sc;

    attrs.clear();
    while (data[pos] != '>') {
      // For "/>" or "?>" the loop stops with pos on '>', so the check after the loop can see the
      // '/' and mark the tag self-closed.
      if ((data[pos] == '/' || data[pos] == '?') && data[pos + 1] == '>') {
        pos++;
        break;
      }
      for (; pos < data.length && data[pos] <= ' '; pos++)
        ;
      p = pos;
      // A name ends at whitespace, '=' or '>', so "a=1" and "a = 1" both yield the name "a".
      for (; data[p] > ' ' && data[p] != '=' && data[p] != '>'; p++)
        ;
      name = String.valueOf(data, pos, p - pos);
      if (data[p] == '=') {
        p++;
        for (; p < data.length && data[p] <= ' '; p++)
          ;
        sc = data[p];
        if (sc == '"' || sc == '\'') {
          // A quoted value runs to the next matching quote with no escape handling; p++ then skips
          // the opening quote so the stored value excludes both quotes.
          for (q = p + 1; data[q] != sc; q++)
            ;
          p++;
        } else {
          for (q = p; data[q] > ' ' && data[q] != '>' && (data[q] != '/' || data[q + 1] != '>'); q++)
            ;
        }
        attrs.put(name, String.valueOf(data, p, q - p));
        // Example: for ` a="x y">` the value is "x y", and pos moves past the closing quote onto
        // '>', which ends the loop.
        pos = (sc == '"' || sc == '\'') ? q + 1 : q;
      } else {
        pos = p;
      }
    }
    // Example: ` src="a"/>` breaks at '/', moves pos to '>', sees '/' before it and records
    // "_CLOSED"; the return value is the index after '>'.
    if (data[pos - 1] == '/')
      attrs.put("_CLOSED", "1");
    return pos + 1;
  }

  /**
   * Returns an empty TextNode for null or empty input. It returns null if any tag is malformed or
   * mismatched, so callers never receive a partial tree.
   */
  private TemplateNode parseTemplate(String code) {
    
    if (code == null || code.length() < 1) {
      return new TextNode(this);
    }

    RootNode root = new RootNode(this);
    
    // NUL padding ends the scans that look ahead of the text, as the ch == 0 test expects.
    final char[] data = java.util.Arrays.copyOf(code.toCharArray(), code.length() + 5);
    int pos, end, dataLen = code.length();
    int next = 0;
    // eval holds the index of the '<' or '{' that starts the token found in this pass, or -1 when
    // none remains; ptl holds the index where the tag or placeholder name ends.
    int eval = 0;
    int ptl = 0;
    boolean closed = false;
    int i, j, k;
    int lastEnd = 0;
    TemplateNode node;
    IfNode ifNode;
    TextNode textNode;
    ElementNode eNode;
    String ptlType;

    HashMap<String, String> attrs = new HashMap<String, String>();
    TemplateNode parent = root;
    final char endTag = '>';
    
    // Each pass finds the next token at or after pos, and the next pass resumes at next, the index
    // just past that token.
    for (pos = 0; parent != null; pos = next) {
      closed = false;
      eval = -1;
      attrs.clear();
      for (i = pos; i < dataLen; i++) {
        if (data[i] == '<') {
          j = i + 1;
          if (data[j] == '/') {
            j++;
          }
          // "tp" and ':' are checked before 'l', so a "<tp?:" with another letter is skipped and
          // the scan continues with the next character.
          if (data[j + 3] == ':' && data[j] == 't' && data[j + 1] == 'p') {
            if (data[j + 2] != 'l') {
              continue;
            }
            for (end = j + 4; data[end] > ' ' && data[end] != endTag; end++)
              ;
            if (data[end] == endTag) {
              // For "<tpl:var/>" ptl stops at '/', so the name excludes it and the tag counts as
              // self-closed.
              if (data[end - 1] == '/') {
                ptl = end - 1;
                closed = true;
              } else {
                ptl = end;
              }
              end++;
            } else {
              // Whitespace after the name means attributes follow. Leading blanks are skipped, and
              // parseAttributes consumes up to and including '>' and reports self-closing through
              // "_CLOSED".
              for (k = end; k < data.length; k++) {
                if (data[k] > ' ') {
                  break;
                }
              }
              ptl = end;
              end = parseAttributes(data, k, attrs);
              closed = attrs.containsKey("_CLOSED");
            }
            eval = i;
            next = end;
            break;
          }
        } else if (data[i] == '{') {
          char ch;
          // quot toggles bit 1 for single quotes and bit 2 for double quotes. Unquoted whitespace,
          // ':', ';', '(' or ')' abandons the brace, so brace text in script or style blocks stays
          // literal; the NUL padding stops the scan at the end of the text.
          int quot = 0;

          for (k = i + 1; ; k++) {
            ch = data[k];
            if (ch == 0 || ch == '}') {
              break;
            } else if (ch == '\'') {
              quot ^= 1;
            } else if (ch == '"') {
              quot ^= 2;
            } else if (quot == 0 && (ch <= ' ' || ch == ':' || ch == ';' || ch == '(' || ch == ')')) {
              closed = true;
              break;
            }
          }

          if (ch == '}') {
            // "{}" is not a placeholder; scanning continues past it.
            if (k == i + 1) {
              closed = true;
            } else {
              // Example: "{user.name}" stores name "user.name", and the next pass resumes just
              // after '}'.
              attrs.put("name", code.substring(i + 1, k));
              eval = i;
              ptl = k;
              next = k + 1;
              closed = true;
              break;
            }
          } else {
            closed = true;
          }
        }
      }
      if (eval == -1) {
        // No token remains, so lastEnd records where trailing literal text begins.
        lastEnd = pos;
        break;
      }
      // Literal text before the token becomes a TextNode under the current parent.
      if (eval != pos) {
        textNode = new TextNode(this);
        textNode.setText(code.substring(pos, eval));
        parent.addChild(textNode);
      }
      // end points at the character after '<' (or '{'), which tells a closing tag from an opening
      // one.
      end = eval + 1;

      if (data[eval] == '{') {
    
        node = new ElementNode(this);

      } else {

        if (data[end] == '/') {
          if (data[end + 1] == 't' && data[end + 2] == 'p' && data[end + 3] == 'l') {
            if (data[end + 4] != ':') {
              continue;
            }
            end += 5;  
            // Example: for "</tpl:loop>" end is on 'l' of "loop" and ptl on '>', giving "loop".
            ptlType = code.substring(end, ptl);
            // 结束标签须与当前节点类型一致：5 为 if/unless，6 为 loop，2 为 var，7 为 navigate
            int clazz = parent.getType();

            // A closing tag that does not match the current parent's type breaks out with eval
            // set, so the whole parse returns null; unknown closing names are dropped silently.
            if (ptlType.equals("if")) {
              if (clazz == 5) {
                parent = parent.getParent();  //parent指向if元素的父元素
              } else {
                break;
              }
            } else if (ptlType.equals("unless")) {
              if (clazz == 5) {
                parent = parent.getParent();  //parent指向unless元素的父元素
              } else {
                break;
              }
            } else if (ptlType.equals("loop")) {
              if (clazz == 6) {
                parent = parent.getParent();  //parent指向Loop元素的父元素
              } else {
                break;
              }
            } else if (ptlType.equals("var")) {
              if (clazz == 2) {
                parent = parent.getParent();  //parent指向var元素的父元素
              } else {
                break;
              }
            } else if (ptlType.equals("navigate")) {
              if (clazz == 7) {
                parent = parent.getParent();  //parent指向navigate元素的父元素
              } else {
                break;
              }
            } 
            continue;
          } else {
            continue;
          }  

        } else if (data[end] == 't' && data[end + 1] == 'p' && data[end + 2] == 'l') {

          if (data[end + 3] != ':') {
            continue;
          }

          end += 4;
          
          ptlType = code.substring(end, ptl);

          // A var tag that is not self-closed collects the content that follows until
          // "</tpl:var>".
          if (ptlType.equals("var")) {
            eNode = new ElementNode(this);
            if (!closed) {
              eNode.startCollecting();
            }
            node = eNode;
          } else if (ptlType.equals("include")) {
            node = new IncludeNode(this);
          } else if (ptlType.equals("if")) {
            // if, unless and loop need a body, so their self-closed form fails the parse; a
            // self-closed navigate tag is skipped instead.
            if (closed) {
              break;
            }
            node = new IfNode(this);
          } else if (ptlType.equals("unless")) {
            if (closed) {
              break;
            }
            node = new UnlessNode(this);
          } else if (ptlType.equals("loop")) {
            if (closed) {
              break;
            }
            node = new LoopNode(this);
          } else if (ptlType.equals("navigate")) {
            if (closed) {
              continue;
            }
            node = new NavigateNode(this);
          } else if (ptlType.equals("else")) {
            if (parent.getType() != 5) {
              break;
            }
            ifNode = (IfNode)parent;
            node = new ElseNode(this);
            if (!ifNode.addBranch(node)) {
              break;
            }

            //partent指向else元素的父元素，并非IF元素自身
            parent = parent.getParent();
          } else if (ptlType.equals("elseif")) {
            //只有if元素才能调用elseif元素
            if (parent.getType() != 5) {
              break;
            }
            ifNode = (IfNode)parent;
            node = new ElseIfNode(this);
            if (!ifNode.addBranch(node)) {
              break;
            }

            //partent指向elseif元素的父元素，并非IF元素自身
            parent = parent.getParent();
          } else {
            // Unknown tpl: tag names are dropped; their tag text is not emitted.
            continue;
          }

        } else {
          continue;
        }
      }  

      // A node whose attributes fail to load is discarded. A collecting node becomes the parent,
      // so the content that follows nests inside it.
      if (node.loadAttributes(attrs)) {
        parent.addChild(node);
        if (node.isCollecting()) {
          parent = node;
        }
      }
    }

    // Normal termination leaves eval at -1, so any other exit means a structural error.
    if (eval >= 0) {
      return null;
    }

    // Text after the last token is appended to whatever parent is current at the end.
    if (lastEnd < dataLen) {
      textNode = new TextNode(this);
      textNode.setText(code.substring(lastEnd));
      parent.addChild(textNode);
    }

    return root;
  }

  /**
   * Parses one operand with quoted strings and variables allowed, without splitting on operators.
   */
  protected Expression parseOperand(String value) {
    return parseValue(value, true);
  }
    
  /**
   * With withVariable true, the whole string becomes one literal or variable. With false, it is
   * split into operands, operators and filters. Null yields null, and "" yields an empty
   * Expression.
   */
  protected Expression parseValue(String exp, boolean withVariable) {

    if (exp == null) {
      return null;
    }

    Expression result = null;
    if (exp.length() < 1) {
      return new Expression();
    } else if (exp.matches("[+-]?\\d*(\\.\\d+)?")) {
      if (exp.indexOf('.') >= 0) {
        result = new Expression(Double.parseDouble(exp));
      } else {
        result = new Expression((int)Long.parseLong(exp));
      }
    } else if (exp.equals("true")) {
      result = new Expression(true);
    } else if (exp.equals("false")) {
      result = new Expression(false);
    } else if (withVariable) {
      char qc = exp.charAt(0);
      // The opening quote is always stripped, and the closing one only if it matches: "'abc'" and
      // "'abc" both give "abc".
      if (qc == '\'' || qc == '"') {
        int len = exp.length();
        if (exp.charAt(len - 1) == qc) {
          len--;
        }
        result = new Expression(exp.substring(1, len));
      } else {
        result = new Expression(exp);
        // A bare word becomes a variable reference unless it contains '/', in which case it stays
        // a plain Expression.
        if (exp.indexOf('/') < 0) {
          result.wrapVariable();
        }
      }
    } else {
      // Tokens end at unquoted "+-*%&|,;". The extra pass at i == data.length acts as a trailing
      // ';' that flushes the last token.
      char[] data = exp.toCharArray();
      boolean escaped = false;
      char lastSign = 0;
      StringBuilder sb = new StringBuilder(32);
      int quot = 0;
      Expression div = null;
      int i;
      char ch;
      Filter filter = null;

      for (i = 0; i <= data.length; i++) {
        if (i < data.length) {
          ch = data[i];
        } else {
          ch = ';';
        }
        if (ch == '"') {
          sb.append(ch);
          // An escaped quote is kept without changing the quoting state; here bit 1 marks double
          // quotes and bit 2 single quotes, so a quote of the other kind inside a quoted run is
          // plain text.
          if (escaped) {
            escaped = false;
          } else if ((quot & 2) != 0) {
            ;
          } else if (quot == 0) {
            quot = 1;
          } else {
            quot ^= 1;
          }
        } else if (ch == '\'') {
          sb.append(ch);
          if (escaped) {
            escaped = false;
          } else if ((quot & 1) != 0) {
            ;
          } else if (quot == 0) {
            quot = 2;
          } else {
            quot ^= 2;
          }
        } else if (ch == '\\') {
          sb.append(ch);
          escaped = !escaped;
        } else if (quot != 0) {
          sb.append(ch);
        } else if ("+-*%&|,;".indexOf(ch) < 0) {
          sb.append(ch);
        } else {
          // lastSign is the separator before the token just finished, and it decides whether that
          // token is a filter name, a right-hand operand or a first operand.
          if (lastSign != 0) {
            if (lastSign == '|') {
              // Filter names match case-insensitively. Example: "x|uppercase|lowercase" wraps x in
              // an UpperCaseFilter, then wraps that result in a LowerCaseFilter.
              String filterName = sb.toString().toLowerCase(Locale.US);
              if (filterName.equals("uppercase")) {
                filter = new UpperCaseFilter(this);
              } else if (filterName.equals("lowercase")) {
                filter = new LowerCaseFilter(this);
              } else if (filterName.equals("longdate")) {
                filter = new LongDateFilter(this);
              } else if (filterName.equals("shortdate")) {
                filter = new ShortDateFilter(this);
              } else if (filterName.equals("int2date")) {
                filter = new Int2DateFilter(this);
              } else if (filterName.equals("date2int")) {
                filter = new Date2IntFilter(this);
              } else if (filterName.equals("bytesize")) {
                filter = new ByteSizeFilter(this);
              } else if (filterName.equals("intval")) {
                filter = new IntValFilter(this);
              } else if (filterName.equals("laterof")) {
                filter = new LaterOfFilter(this);
              } else if (filterName.equals("nl2br")) {
                filter = new Nl2BrFilter(this);
              } else if (filterName.equals("emptyif")) {
                filter = new EmptyIfFilter(this);
              } else if (filterName.equals("equalif")) {
                filter = new EqualIfFilter(this);
              } else if (filterName.equals("moreif")) {
                filter = new MoreIfFilter(this);
              } else if (filterName.equals("lessif")) {
                filter = new LessIfFilter(this);
              } else if (filterName.equals("numberif")) {
                filter = new NumberIfFilter(this);
              } else if (filterName.equals("oddif")) {
                filter = new OddIfFilter(this);
              } else if (filterName.equals("evenif")) {
                filter = new EvenIfFilter(this);
              } else if (filterName.equals("later")) {
                filter = new LaterFilter(this);
              } else if (filterName.equals("unless")) {
                filter = new UnlessFilter(this);
              } else if (filterName.equals("format")) {
                filter = new FormatFilter(this);
              } else if (filterName.equals("timeof")) {
                filter = new TimeOfFilter(this);
              } else if (filterName.equals("dateof")) {
                filter = new DateOfFilter(this);
              } else if (filterName.equals("firstof")) {
                filter = new FirstOfFilter(this);
              } else if (filterName.equals("lastof")) {
                filter = new LastOfFilter(this);
              } else if (filterName.equals("valueof")) {
                filter = new ValueOfFilter(this);
              } else if (filterName.equals("incof")) {
                filter = new IncOfFilter(this);
              } else if (filterName.equals("iif")) {
                filter = new IifFilter(this);
              } else if (filterName.equals("substr")) {
                filter = new SubstrFilter(this);
              } else if (filterName.equals("trimwidth")) {
                filter = new TrimWidthFilter(this);
              } else if (filterName.equals("smartdate")) {
                filter = new SmartDateFilter(this);
              } else if (filterName.equals("left")) {
                filter = new LeftFilter(this);
              } else if (filterName.equals("right")) {
                filter = new RightFilter(this);
              } else if (filterName.equals("hexof")) {
                filter = new HexOfFilter(this);
              } else if (filterName.equals("htmlencode")) {
                filter = new HtmlEncodeFilter(this);
              } else if (filterName.equals("urlencode")) {
                filter = new UrlEncodeFilter(this);
              } else if (filterName.equals("first")) {
                filter = new FirstFilter(this);
              } else if (filterName.equals("ceil")) {
                filter = new CeilFilter(this);
              } else if (filterName.equals("round")) {
                filter = new RoundFilter(this);
              } else if (filterName.equals("valueinc")) {
                filter = new ValueIncFilter(this);
              } else {
                // A name not listed builds a NamedFilter whose input is an Expression of the
                // lowercased name.
                filter = new NamedFilter(this);
                result = new Expression(filterName);
              }
              filter.setInput(result);
              result = new Expression(filter);
            } else if (lastSign == '+') {
              // The operator is built over the preceding operand div and the token just read.
              Filter sa = new AddOperator(this);
              // Operators apply strictly left to right with no precedence. Example: "a+b*2" first
              // builds Add(a,b) at '*', then Multiply of that and 2.
              sa.setInput(div);
              sa.setInput(parseOperand(sb.toString()));
              div = new Expression(sa);
            } else if (lastSign == '-') {
              Filter sa = new SubtractOperator(this);
              sa.setInput(div);
              sa.setInput(parseOperand(sb.toString()));
              div = new Expression(sa);
            } else if (lastSign == '*') {
              Filter sa = new MultiplyOperator(this);
              sa.setInput(div);
              sa.setInput(parseOperand(sb.toString()));
              div = new Expression(sa);
            } else if (lastSign == '%') {
              Filter sa = new ModuloOperator(this);
              sa.setInput(div);
              sa.setInput(parseOperand(sb.toString()));
              div = new Expression(sa);
            } else if (lastSign == '&') {
              Filter sa = new AndOperator(this);
              sa.setInput(div);
              sa.setInput(parseOperand(sb.toString()));
              div = new Expression(sa);
            }
            // Once a filter exists, operators still build div, but result keeps the filter
            // expression.
            if (lastSign != '|' && filter == null) {
              result = div;
            }
          } else {
            if (filter == null) {
              // After a ',' the next token takes this path: with a filter it becomes another
              // filter argument. Example: "price|format,2" gives FormatFilter the inputs price,
              // then 2.
              div = parseOperand(sb.toString());
              result = div;
            } else {
              div = parseOperand(sb.toString());
              filter.setInput(div);
            }
          }
          if (ch == ',') {
            // Mapping ',' to 0 makes the next token start fresh instead of joining an operator
            // chain.
            ch = 0;
          }
          sb = new StringBuilder(32);
          lastSign = ch;
        }
        // Only a backslash directly before a quote escapes it; any other character resets the
        // flag.
        if (ch != '\\') {
          escaped = false;
        }
      }
    }
    return result;
  }

  /**
   * Returns null when no loader is set, when the template fails to parse, or when anything throws,
   * including invalid JSON; exceptions are printed, not rethrown.
   */
  public String render(String file, String data) {
    String result = null;

    if (loader == null) {
      return null;
    }
    TemplateNode node;

    try {
      // The data is parsed before the template is looked up, so invalid JSON fails even when a
      // cached tree exists.
      JSONObject json = new JSONObject(data);
      if (cacheEnabled && templateCache.containsKey(file)) {
        node = templateCache.get(file);
      } else {
        String content = loader.load(file);
        node = parseTemplate(content);
        if (node == null) {
          return null;
        }
        // Stored whether or not cacheEnabled is set.
        templateCache.put(file, node);
      }
      StringBuilder sb = new StringBuilder();
      node.appendTo(json, sb);
      result = sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Replacing the loader does not clear templateCache, so cached trees for a file name stay in use
   * when caching is on.
   */
  protected void setLoader(TemplateLoader tl) {
    this.loader = tl;
  }
}
