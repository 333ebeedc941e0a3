/*
 * Turns each row parsed by a CsvFileHandler into a new instance of a given class by reflection.
 * Column j of a row is written into the declared String field named by mappingFields[j]. Any
 * failure discards the whole list.
 */
package com.briderix.tingshubao.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 
 * <p>方法说明：读取文件并映射成指定类型的列表</p>
 */
public final class CsvFileMappingHandler {
	
	// 日志标签
	private static final String TAG = "CsvFileMappingHandler";
	
	// CSV文件行列操作
	private CsvFileHandler mCsvFileHandler = null;
	
	/**
	 * <p>方法说明：Handler类型构造函数</p>
	 * @param csvFileHandler CSV文件行列操作对象
	 */
	public CsvFileMappingHandler(CsvFileHandler csvFileHandler) {
		mCsvFileHandler = csvFileHandler;
	}

	/**
	 * <p>方法说明：CSV文件自动映射类型对象</p>
	 * @param <T> 用户自己的BEAN类型
	 * @param clazz 用户自己的BEAN类
	 * @param mappingFields 用户自己的BEAN类中的字段
	 */
	public <T> ArrayList<T> mapBeans(Class<T> clazz, String[] mappingFields) {
		// The result stays null when mappingFields is empty, when there are no rows, or when any
		// reflective step throws.
		ArrayList<T> result = null;
		
		if(!CommonUtil.isEmpty(mappingFields)) {
			
			try {
				//获得字节码对象
				String className = clazz.getName();
				
				int rows = mCsvFileHandler.rowCount();
				if(rows > 0) {
					// Each bean is made with newInstance, so the class needs an accessible
					// no-argument constructor; rows are expected to have been parsed already.
					result = new ArrayList<T>();
					
					// 获得配置CSV文件字段的配置list
					int fields = mappingFields.length;
					
					// 循环行
					for(int i = 0; i < rows; i++) {
						//得到用户自定义字节码对象中的成员对象
						T bean = (T)Class.forName(className).newInstance();
						
						// 循环列
						for(int j = 0; j < fields; j++) {
							//获得列对应的值
							String fieldContent = mCsvFileHandler.getField(i, j);
							if(fieldContent == null) {
								// A missing column ends mapping for this row only; later fields
								// keep their defaults and the bean is still added. For example,
								// row "a,b" with three field names sets only the first two.
								break;
							} else {
								//得到映射的数据类型中的成员字段
								Field field = clazz.getDeclaredField(mappingFields[j]);
								
								// getDeclaredField throws NoSuchFieldException instead of
								// returning null, so a wrong or inherited field name falls into
								// the catch and the whole result becomes null; a non-String field
								// does the same through field.set.
								if(field != null) {
									//设置该字段的可访问准备级别
									field.setAccessible(true);
									
									//设置该字段的值
									field.set(bean, fieldContent);
									
									//恢复该字段的访问级别
									field.setAccessible(false);
								}
							}
						}
						result.add(bean);
					}
				}
			} catch(Throwable e) {
				//保证数据的完整性
				result = null;
				// The result is set to null before logging, so callers get either every row mapped
				// or nothing.
				LogUtil.e(TAG, "Map beans error.", e);
			}
		}
		return result;
	}
}
