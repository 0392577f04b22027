/*
 * Parses a regex-like character class pattern, such as [a-z0-9_] with an optional {n} or {n,m}
 * size, into include and exclude character ranges and a length bound. filter keeps each accepted
 * character, replaces each rejected one with an underscore when the underscore itself is accepted,
 * and stops at the maximum length. For [a-z_]{3}, the input Ab-cd becomes _b_.
 */
package BriveTec;

import java.util.ArrayList;
import java.util.List;

class CharClassFilter  {
	class CharRange {
		public char low = 0;
		public char high = 0; //when high is 0, only matches low
		public boolean matches(char ch){
			if(high == 0)return ch==low;
			return ch >= low && ch <= high;
		}
	}
	private List<CharRange> includeRules;
	private List<CharRange> excludeRules;
	/**
	 * Bounds from a {n} or {n,m} part; -1 means none was given, and only max affects filter.
	 */
	private int min = -1;
	private int max = -1;

	public CharClassFilter(String  filter) throws Exception {
		int pos = 0;
		
		while(pos < filter.length()){
			char currentChar = filter.charAt(pos);
			// Inside brackets, a leading ^ makes every range in that group an exclusion, and a
			// character after a dash becomes the high end of the range started just before it, so
			// a-z forms one range.
			if('['==currentChar){//char range found
				pos++;
				currentChar = filter.charAt(pos);
				boolean exclude = false;
				if(currentChar=='^'){
					exclude = true;
					++pos;
				}
				boolean inRangeSeparator = false; //dash
				CharRange currentRange = null;
				for(;pos < filter.length();++pos){
					currentChar = filter.charAt(pos);
					if(']'==currentChar)break;
					else if('-'==currentChar){
						inRangeSeparator = true;
						continue;
					} else if(inRangeSeparator){
						if(currentRange!=null){//complete previous character range
							currentRange.high = currentChar;
							currentRange = null;
						}
					} else {//start new character range
						currentRange = addRule(exclude);
						currentRange.low = currentChar;
					}
					inRangeSeparator = false;
				}
			} else if ('{'==currentChar) {
				// {5} sets both min and max to 5, {2,8} sets them separately, and an empty side
				// such as {,8} leaves that bound at -1.
				int end = filter.indexOf('}', pos+1);
				if(end>pos){
					String[] sizes = TextUtil.split(filter.substring(pos+1,end), false, ',');
					if(sizes.length==1){
						if(!TextUtil.isNullOrEmpty(sizes[0]))
							max = min = TextUtil.toInt(sizes[0], -1);
					} else if(sizes.length == 2){
						if(!TextUtil.isNullOrEmpty(sizes[0]))
							min = TextUtil.toInt(sizes[0], -1);
						if(!TextUtil.isNullOrEmpty(sizes[1]))
							max = TextUtil.toInt(sizes[1], -1);
					}
				}
			}
			pos++;
		}
	}
	private CharRange addRule(boolean exclude){
		CharRange rule = new CharRange();
		if(exclude){
			if(excludeRules==null)excludeRules = new ArrayList<>();
			excludeRules.add(rule);
		} else {
			if(includeRules==null)includeRules = new ArrayList<>();
			includeRules.add(rule);
		}
		return rule;
	}
	private boolean accepts(char ch){
		// Exclusions win over inclusions; with no include rules, every character that is not
		// excluded is accepted.
		boolean accepts = includeRules==null;
		if(excludeRules!=null){
			for(CharRange range : excludeRules){
				if(range.matches(ch))return false;
			}
		}
		if(includeRules!=null){
			for(CharRange range : includeRules){
				if(range.matches(ch))return true;
			}
		}
		return accepts;
	}
	public String filter(String input){
		StringBuilder out = new StringBuilder();
		char subst = 0;
		// Rejected characters are replaced only when _ passes the filter; otherwise they are
		// dropped.
		if(accepts('_'))subst = '_';
		for(int i = 0, size = input.length(); i < size;++i){
			char ch = input.charAt(i);
			if(accepts(ch))out.append(ch);
			else if(subst!=0)out.append(subst);
			// Appending stops once the output length reaches max, when a max was given.
			if(max>=0 && out.length()>=max)break;
		}
		return out.toString();
	}
}
