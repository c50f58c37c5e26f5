package org.dorridex.datasource;

import java.util.List;

/***
 * 所有任务的存储，获取都通过这个接口
 * 
 */
public interface DataConnection {

	/***
	 * send data! data must be not null
	 * 
	 * @param data
	 * @return if false call whit socket or file or other IO but connect break!
	 * @throws Exception
	 */
	public boolean sendData(Object data) throws Exception;

	/***
	 * batch send data
	 * 
	 * @param dataList
	 * @return
	 */
	public boolean sendDataList(List<Object> dataList);

	/***
	 * get data
	 * 
	 * @param queueName
	 * @return
	 * @throws Exception
	 */
	public Object getData(String queueName) throws Exception;

	/***
	 * batch get data
	 * 
	 * @param queueName
	 * @return
	 * @throws Exception
	 */
	public List<Object> getDataList(String queueName, int maxSize) throws Exception;

	/***
	 * data size
	 * 
	 * @param queueName
	 * @return
	 */
	public Long size(String queueName);

	/***
	 * @return the type
	 */
	public String getDataSourceType();
}
